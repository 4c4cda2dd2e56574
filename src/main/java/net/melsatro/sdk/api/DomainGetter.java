/*
 * Resolves the set of service base URLs by trying a fixed list of backup domains in turn. Each
 * attempt encrypts the session bundle, posts it to that domain's domain-list endpoint, decrypts
 * the reply and stores the parsed DomainModel in SessionInfo. Any failure (no network, request
 * error, unparsable or empty reply) advances domainIndex and re-enters requestDomain. Once every
 * backup domain has failed, the built-in default URLs from resources are stored and success is
 * reported. The busy flag, domainIndex and the stored callback are shared across these
 * asynchronous retries.
 */
package net.melsatro.sdk.api;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;

import java.net.URLEncoder;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.core.request.ApiRequestTask;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.DomainModel;

import org.json.JSONException;
import org.json.JSONObject;

import vn.sdk.lib.SecurityUtils;

public class DomainGetter {

    /**
     * Built eagerly when the class loads, and the constructor reads resources through PlayOneSDK's
     * activity, so that activity must already be set before DomainGetter is first touched.
     */
    private static DomainGetter instance = new DomainGetter();
    /**
     * Backup base URLs, tried in array order. The endpoint path is appended directly, so each
     * value needs its trailing slash.
     */
    private String[] domains;
    /**
     * True while a request is in flight; requestDomain ignores every call made while it is set.
     */
    private boolean busy;
    /**
     * Index of the next backup domain to try. It is reset to 0 after a successful fetch or after
     * the defaults are stored, so the next round starts from the first domain.
     */
    private int domainIndex;
    private ApiCallback callback;

    private DomainGetter() {
        domains = new String[]{
                PlayOneSDK.getInstance().getActivity().getString(R.string.domain_bk_1),
                PlayOneSDK.getInstance().getActivity().getString(R.string.domain_bk_2),
        };
        busy = false;
        domainIndex = 0;
        callback = null;
    }

    public static DomainGetter getInstance() {
        return instance;
    }

    /**
     * Reads the domain at domainIndex, so requestDomain must have checked that the index is in
     * range first.
     */
    private void fetchDomainList() {
        String secretKey;
        String domain = domains[domainIndex];
        String url = domain + "app/v1.0/domain/list?q=";
        final String secretKey_id = PlayOneSDK.getInstance().getActivity().getString(R.string.secretkey_id);
        final String sdk_app = PlayOneSDK.getInstance().getActivity().getString(R.string.sdk_app);
        // The decrypted key encrypts the query here and is captured by the callback to decrypt the
        // reply.
        secretKey = SecurityUtils.decrypt(secretKey_id);
        // If building or encrypting the query fails, the exception is only logged and the request
        // still goes out with an empty q parameter.
        try {
            JSONObject jsonObject = bundleToJson();
            String data = jsonObject.toString();
            String encode = SecurityUtils.encrypt(secretKey, data);
            String qService = URLEncoder.encode(encode, "UTF-8");
            url += qService;
        } catch (Exception e) {
            DebugLog.logException(e, "get param error!");
        }

        DebugLog.logWarning("DomainGetter : " + url);
        new ApiRequestTask(true, new ApiCallback() {
            @Override
            public void onResult(String rawData, Exception e, int type) {
                if (e != null) {
                    DebugLog.logException(e, "API error");
                }
                DebugLog.logWarning("API result >>> " + rawData);
                // Type 2 is handled as a failed request and type 1 as a received body; every
                // failure path clears busy before retrying, because requestDomain ignores calls
                // while busy is set.
                switch (type) {
                    case 2:
                        busy = false;
                        domainIndex++;
                        requestDomain(callback);
                        break;
                    case 1:
                        try {
                            // The body is encrypted with the same key as the request, so it is
                            // decrypted before JSON parsing.
                            String jsonData = SecurityUtils.decrypt(secretKey, rawData);
                            ApiResponse apiResponse = ApiResponse.gson.fromJson(jsonData, ApiResponse.class);
                            if (apiResponse != null) {
                                DomainModel domainModel = apiResponse.getData(DomainModel.class);
                                if (domainModel != null) {
                                    SessionInfo.getInstance().setDomain(domainModel);
                                    domainIndex = 0;
                                    busy = false;
                                    callback.onResult(null, null, 1);
                                } else {
                                    busy = false;
                                    domainIndex++;
                                    requestDomain(callback);
                                }
                            } else {
                                busy = false;
                                domainIndex++;
                                requestDomain(callback);
                            }
                        } catch (JsonSyntaxException e2) {
                            DebugLog.logException(e2, "Parse json Error");
                            busy = false;
                            domainIndex++;
                            requestDomain(callback);
                        }
                        break;
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST", "app", sdk_app);

    }

    /**
     * Copies every key of SessionInfo's bundle into a flat JSON object of strings.
     * Bundle.getString yields null for non-string values, so those and empty strings are sent as
     * "empty". A null or empty bundle gives {}.
     */
    private JSONObject bundleToJson() {
        JSONObject jsonObject = new JSONObject();
        Bundle bundle = SessionInfo.getInstance().buildBundle();
        if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (TextUtils.isEmpty(value)) {
                    value = "empty";
                }
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    DebugLog.logException(e, "json error");
                }
            }
        }
        return jsonObject;
    }

    /**
     * Fallback when no backup domain answers: fills a DomainModel from the URLs in string
     * resources and stores it in SessionInfo.
     */
    private void storeDefaultDomains() {
        DomainModel domainModel = new DomainModel();
        domainModel.setGraphUrl(PlayOneSDK.getInstance().getActivity().getString(R.string.playone_graph_url));
        domainModel.setPaymentUrl(PlayOneSDK.getInstance().getActivity().getString(R.string.playone_payment_url));
        domainModel.setTrackingUrl(PlayOneSDK.getInstance().getActivity().getString(R.string.playone_tracking_url));
        domainModel.setCkUrl(PlayOneSDK.getInstance().getActivity().getString(R.string.playone_ck_url));

        SessionInfo.getInstance().setDomain(domainModel);
    }

    /**
     * With two domains, a first failure gives index 1 and a second gives index 2; the next call
     * sees 2 >= 2, stores the defaults, resets the index and reports type 1 through the callback
     * stored by an earlier attempt.
     */
    public void requestDomain(ApiCallback callback) {
        if (!busy) {
            if (domainIndex >= domains.length) {
                storeDefaultDomains();
                domainIndex = 0;
                this.callback.onResult(null, null, 1);
            } else {
                // busy is set and the callback stored before the network check, so the offline
                // branch has to clear busy again before recursing.
                busy = true;
                this.callback = callback;
                if (WebUtils.isNetworkAvailable()) {
                    fetchDomainList();
                } else {
                    busy = false;
                    domainIndex++;
                    requestDomain(callback);
                }
            }
        }
    }

}
