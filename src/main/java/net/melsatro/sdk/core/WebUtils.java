/*
 * Builds the URLs the SDK opens in web views and browsers, and handles login follow-up,
 * connectivity and orientation queries. The three signing builders share one recipe: gather the
 * access token and session bundle values into JSON, encrypt it with a key taken from resources,
 * derive a time-based code from the clock plus the session's offset seconds, sign the ciphertext
 * plus code, and append q, otp, token and app parameters. Any failure is logged and the input URL
 * comes back unsigned. notifyLogin tells the host activity, calls DiManager.fetchDi, then may
 * start a server check that clears stored preferences.
 */
package net.melsatro.sdk.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;

import net.melsatro.sdk.ISDKListener;
import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.SdkConfig;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.dialog.WebViewDialog;
import net.melsatro.sdk.dialog.WebViewDialog2;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.model.DiManager;

import org.json.JSONException;
import org.json.JSONObject;

import vn.sdk.lib.SecurityUtils;
import vn.sdk.lib.TOTPUtils;

public class WebUtils {
    /**
     * Returns urlToEncode plus a signed query; on any exception, such as a missing activity, it
     * returns urlToEncode unchanged.
     */
    public static String buildSignedUrl(final String urlToEncode) {

        String url = urlToEncode;

        try {
            // create data
            String key = PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.secretkey_id);
            JSONObject requestData = new JSONObject();
            Bundle bundle = SessionInfo.getInstance().buildBundle();

            // URLEncoder throws on a null session key, which aborts signing and returns the
            // unsigned URL.
            requestData.put("access_token", URLEncoder.encode(AppConfig.getInstance().getSessionKey(), "UTF-8"));

            if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
                for (String bKey : bundle.keySet()) {
                    String value = bundle.getString(bKey);
                    // Empty or non-string values become the literal "empty", so every bundle key
                    // still appears in the payload.
                    if (TextUtils.isEmpty(value)) {
                        value = "empty";
                    }
                    // A failing key or value is skipped rather than aborting the whole signature.
                    try {
                        requestData.put(bKey, value);
                    } catch (JSONException e) {
                        DebugLog.logException(e, "json error");
                    }
                }
            }

            // Seconds since the epoch shifted by the offset; with a clock of 1,000,000 s and an
            // offset of 30, the code is computed for 1,000,030.
            String otpCode = TOTPUtils.getCode(key, System.currentTimeMillis() / 1000 + SessionInfo.getInstance().getOffsetSeconds());
            // Puts the same entries again from a freshly built bundle; put replaces existing keys,
            // so the values from this second bundle are the ones encrypted.
            addBundleParams(requestData);
            // The resource key passes through SecurityUtils.decrypt and that result encrypts the
            // JSON; the signature below uses the resource key as it is.
            String data = SecurityUtils.encrypt(SecurityUtils.decrypt(key), requestData.toString());
            String signature = TOTPUtils.getToken(key, data + otpCode);
            // Only q is URL-encoded; otp, token and app are appended as they are, and the query
            // always starts with "?", so urlToEncode is expected without one.
            String queryString = "?q=" + URLEncoder.encode(data, "UTF-8") + "&otp=" + otpCode + "&token=" + signature + "&app=" + SdkConfig.getInstance().getAppName();
            url = urlToEncode + queryString;
        } catch (Exception e) {
            DebugLog.logException(e, "URLEncode Error");
        }

        return url;
    }

    /**
     * Same signing as buildSignedUrl, but the payload starts with platform, language and three
     * bundle fields instead of the access token.
     */
    public static String buildSignedUrlWithPlatform(final String urlToEncode) {

        String url = urlToEncode;
        try {
            // create data
            String key = PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.secretkey_id);
            JSONObject requestData = new JSONObject();
            requestData.put("platform", "android");
            // lang comes from the sdk_lang string resource, so it follows the app's resource
            // locale.
            requestData.put("lang", PlayOneSDK.getInstance().getActivity().getString(R.string.sdk_lang));

            Bundle bundle = SessionInfo.getInstance().buildBundle();
            // Missing or empty version, channel and device_id become "empty" and are URL-encoded
            // before going into the JSON.
            if (bundle != null && bundle.keySet() != null && bundle.keySet().size() > 0) {
                String vs = bundle.getString("version");
                if (TextUtils.isEmpty(vs)) vs = "empty";
                requestData.put("version", URLEncoder.encode(vs, "UTF-8"));

                String cn = bundle.getString("channel");
                if (TextUtils.isEmpty(cn)) cn = "empty";
                requestData.put("channel", URLEncoder.encode(cn, "UTF-8"));

                String deviceId = bundle.getString("device_id");
                if (TextUtils.isEmpty(deviceId)) deviceId = "empty";
                requestData.put("device_id", URLEncoder.encode(deviceId, "UTF-8"));
            }
            String otpCode = TOTPUtils.getCode(key, System.currentTimeMillis() / 1000 + SessionInfo.getInstance().getOffsetSeconds());
            // When the bundle holds version, channel or device_id, these puts replace the encoded
            // values above with the bundle's own strings.
            addBundleParams(requestData);
            String data = SecurityUtils.encrypt(SecurityUtils.decrypt(key), requestData.toString());
            String signature = TOTPUtils.getToken(key, data + otpCode);
            String queryString = "?q=" + URLEncoder.encode(data, "UTF-8") + "&otp=" + otpCode + "&token=" + signature + "&app=" + SdkConfig.getInstance().getAppName();
            url = urlToEncode + queryString;
        } catch (Exception e) {
            DebugLog.logException(e, "URLEncode Error");
        }

        return url;
    }

    /**
     * Build the url with parameters
     */
    public static String buildPolicyUrl(final String urlToEncode) {
        // Unsigned: builds the bundle three times and concatenates version, app and lang
        // unencoded; a missing value appears as the text "null".
        String url = urlToEncode;
        try {
            String queryString = "?platform=android&version=" + SessionInfo.getInstance().buildBundle().getString("version") + "&app=" + SessionInfo.getInstance().buildBundle().getString("app") + "&lang=" + SessionInfo.getInstance().buildBundle().getString("lang");
            url = urlToEncode + queryString;
        } catch (Exception e) {
            // A null bundle throws above, and the plain urlToEncode is returned.
            DebugLog.logException(e, "getPolicyUrl Error");
        }
        return url;
    }

    /**
     * Build the url with parameters
     */
    public static String buildWebViewUrl(final String urlToEncode) {
        // Same payload and signature as buildSignedUrl, except that a JSONException while copying
        // bundle values aborts the whole build and returns the unsigned URL.
        String url = urlToEncode;

        try {
            // create data
            String key = PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.secretkey_id);
            JSONObject requestData = new JSONObject();
            Bundle bundle = SessionInfo.getInstance().buildBundle();

            requestData.put("access_token", URLEncoder.encode(AppConfig.getInstance().getSessionKey(), "UTF-8"));

            if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
                for (String bKey : bundle.keySet()) {
                    String value = bundle.getString(bKey);
                    if (TextUtils.isEmpty(value)) {
                        value = "empty";
                    }
                    requestData.put(bKey, value);
                }
            }

            String otpCode = TOTPUtils.getCode(key, System.currentTimeMillis() / 1000 + SessionInfo.getInstance().getOffsetSeconds());
            addBundleParams(requestData);
            String data = SecurityUtils.encrypt(SecurityUtils.decrypt(key), requestData.toString());
            String signature = TOTPUtils.getToken(key, data + otpCode);
            String queryString = "?q=" + URLEncoder.encode(data, "UTF-8") + "&otp=" + otpCode + "&token=" + signature + "&app=" + SdkConfig.getInstance().getAppName();
            url = urlToEncode + queryString;
        } catch (Exception e) {
            DebugLog.logException(e, "getWebviewUrl Error");
        }

        return url;
    }

    /**
     * Casts the current activity to ISDKListener, so a host activity that does not implement it
     * causes a ClassCastException here; the order is listener callback, fetchDi, then the session
     * check.
     */
    public static void notifyLogin () {
        ISDKListener listener = (ISDKListener) PlayOneSDK.getInstance().getActivity();
        listener.onLogin(AppConfig.getInstance().getSessionKey());
        Log.i("onLoginCallback", "login");

        // update di
        DiManager.getInstance().fetchDi();

        checkSessionExpired();
    }

    /**
     * Copies the session bundle values into the request data
     */
    private static void addBundleParams(final JSONObject requestData) {

        // Builds a fresh bundle instead of taking one from the caller, mapping empty values to
        // "empty" and skipping entries whose put fails.
        Bundle bundle = SessionInfo.getInstance().buildBundle();
        if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
            for (String bKey : bundle.keySet()) {
                String value = bundle.getString(bKey);
                if (TextUtils.isEmpty(value)) {
                    value = "empty";
                }
                try {
                    requestData.put(bKey, value);
                } catch (JSONException e) {
                    DebugLog.logException(e, "json error");
                }
            }
        }
    }

    /**
     * Shows WebViewDialog2 with -1 as its layout type; showWebViewDialogWithType lets the caller
     * choose that value.
     */
    public static void showWebViewDialog(Activity context, String title, boolean showControls, String url) {
        // Create and show the dialog.
        DialogFragment webViewDialog = WebViewDialog2.newInstance(url, title, showControls, -1);
        // The fragment is added under the WebViewDlg tag through the activity's framework fragment
        // manager.
        webViewDialog.show(context.getFragmentManager(), "WebViewDlg");
    }

    public static void showWebViewDialogWithType(Activity context, String title, boolean showControls, String url, int layoutType) {
        // Create and show the dialog.
        DialogFragment webViewDialog = WebViewDialog2.newInstance(url, title, showControls, layoutType);
        webViewDialog.show(context.getFragmentManager(), "WebViewDlg");
    }

    /**
     * Same as showWebViewDialog but with WebViewDialog and its own tag, so the two kinds can be
     * told apart in the fragment manager.
     */
    public static void showSquareWebViewDialog(Activity context, String title, boolean showControls, String url) {
        // Create and show the dialog.
        DialogFragment webViewDialog = WebViewDialog.newInstance(url, title, showControls, -1);
        webViewDialog.show(context.getFragmentManager(), "SquareWebViewDlg");
    }

    /**
     * Runs only when the boolean preference "4" is true and both the session key and decrypted
     * preference "1" are non-empty; it sends preference "1", preference "2" and the session key to
     * updateChannel.
     */
    private static void checkSessionExpired() {
        if (PrefUtils.getBoolean("4")) {
            if (!TextUtils.isEmpty(AppConfig.getInstance().getSessionKey())
                    && !TextUtils.isEmpty(PrefUtils.getDecryptedString("1"))) {
                // to check api
                final String key = PrefUtils.getDecryptedString("1");
                final String orderId = PrefUtils.getDecryptedString("2");
                final String sessKey = AppConfig.getInstance().getSessionKey();

                UserApi.getInstance().updateChannel(key, orderId, sessKey, new ApiCallback() {

                    @Override
                    public void onResult(String response, Exception error, int type) {
                        // Only type 1 is parsed. Other types are ignored.
                        switch (type) {
                            case 1: {
                                ApiResponse msg = ApiResponse.gson.fromJson(response, ApiResponse.class);
                                // On code 500027 preferences "4" and "2" are removed, so the check
                                // is skipped on later logins until "4" is set again; any other
                                // code changes nothing.
                                switch (msg.getCode()) {
                                    case 500027:
                                        // expire session
                                        PrefUtils.remove("4");
                                        PrefUtils.remove("2");
                                        break;
                                }

                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when Wi-Fi or mobile data is both available and connected; any exception, such as
     * no current activity, yields false.
     */
    public static boolean isNetworkAvailable() {
        boolean netStatus = false;

        try {
            ConnectivityManager connectivity = (ConnectivityManager) PlayOneSDK.getInstance().getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only mobile and Wi-Fi are checked. A device without one of them has no NetworkInfo
            // for it.
            NetworkInfo infoMOBILE = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo infoWIFI = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Check connected to Network 3G, wifi
            if ((infoWIFI != null && infoWIFI.isAvailable() && infoWIFI.isConnected())
                    || (infoMOBILE != null && infoMOBILE.isAvailable() && infoMOBILE.isConnected())) {
                netStatus = true;
            }
        } catch (Exception e) {
            DebugLog.logException(e, "Receive connection Error");
        }
        return netStatus;
    }

    /**
     * Returns the current screen orientation
     */
    public static int getOrientation() {
        // Returns the activity's Configuration orientation constant, such as ORIENTATION_PORTRAIT
        // or ORIENTATION_LANDSCAPE.
        return PlayOneSDK.getInstance().getActivity().getResources().getConfiguration().orientation;
    }

    /**
     * Open Url with browser app
     */
    public static void openUrl(Context context, String url) {
        // Lets the system pick an app for the URL; startActivity throws ActivityNotFoundException
        // when none can handle it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
