/*
 * Builds signed, encrypted GET requests to the SDK server, runs them on a thread pool, and
 * decrypts and dispatches the replies. Each send method first checks the network. It then
 * serializes parameters and the session bundle to JSON, encrypts that into the q query value, and
 * derives a time-based code and a token from the instance key. Parsed replies either go to the
 * caller's callback or trigger a notice or a logout that clears stored keys and reopens the phone
 * login dialog. The static activity must be set before any send, and the single dialog field lets
 * each new notice dismiss the previous one.
 */
package net.melsatro.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.melsatro.sdk.ISDKListener;
import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.core.request.ApiRequestTask;
import net.melsatro.sdk.core.network.ResponseFormatException;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.dialog.LoginPhoneDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.sdk.lib.SecurityUtils;
import vn.sdk.lib.TOTPUtils;

/**
 * Subclasses supply the key and base URL through the protected constructor and call the protected
 * send methods.
 */
public abstract class ApiRequest {
    /**
     * Shared by every instance and subclass, and used as the context for dialogs, string lookups
     * and the request task, so it must be non-null before any send.
     */
    protected static Activity activity;
    /**
     * Used directly as the secret for the time code and the token, and in decrypted form as the
     * key that encrypts the JSON payload.
     */
    private String key;
    /**
     * Prefix for sendRequest and sendRequestSilently; sendBundleRequest uses the session domain's
     * URL instead.
     */
    private String baseUrl;
    /**
     * Last notice shown by this instance, kept so the next notice can dismiss it first.
     */
    private Dialog dialog;
    protected ApiRequest(String key, String baseUrl) {
        this.key = key;
        this.baseUrl = baseUrl;
    }

    /**
     * Asks DomainGetter for the domain, and only inside its callback runs the logout steps; the
     * callback's result, exception and type are ignored.
     */
    private void logout() {
        DomainGetter.getInstance().requestDomain(new ApiCallback() {
            @Override
            public void onResult(String result, Exception e, int type) {
                AppConfig.getInstance().clearKeys();
                // Persists the cleared keys so they are not restored on the next load.
                AppConfig.getInstance().saveKeys();
                final DialogFragment dia = PlayOneSDK.getInstance().getCurDlg();
                // An open SDK dialog is dismissed; when none is open, the floating button is
                // hidden instead.
                if (dia != null) {
                    dia.dismiss();
                } else {
                    PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                }
                // The host activity must implement ISDKListener, or the cast on the next line
                // throws ClassCastException.
                LoginPhoneDialog.newInstance().show(activity.getFragmentManager(), "LoginPhoneDlg");
                ((ISDKListener) PlayOneSDK.getInstance().getActivity()).onLogout();
            }
        });
    }

    /**
     * Shows a server-supplied message; closing it runs the same logout steps as logout(), but
     * without requesting a domain first.
     */
    private void showMessage(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new AlertDialog.AlertDialogBuilder(activity).setTitle(activity.getString(R.string.dlg_notice))
                .setMessage(message).setOkText(activity.getString(R.string.dlg_close)).setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppConfig.getInstance().clearKeys();
                        AppConfig.getInstance().saveKeys();
                        final DialogFragment dia = PlayOneSDK.getInstance().getCurDlg();
                        if (dia != null) {
                            dia.dismiss();
                        } else {
                            PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                        }
                        LoginPhoneDialog.newInstance().show(activity.getFragmentManager(), "LoginPhoneDlg");
                        ((ISDKListener) PlayOneSDK.getInstance().getActivity()).onLogout();

                    }
                }).build();
        dialog.show();
    }

    /**
     * Callers only reach this with a non-null callback, which gets type 3 when the user closes the
     * dialog, unlike the immediate type 2 sent when no dialog is wanted.
     */
    private void showConnectionError(final ApiCallback callback) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(activity.getResources().getString(R.string.dlg_notice))
                .setMessage(activity.getResources().getString(R.string.dlg_server_disconnect))
                .setOkText(activity.getResources().getString(R.string.dlg_close)).setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onResult(null, null, 3);
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Copies every session bundle entry into the JSON as a string. A key already in the JSON is
     * overwritten: if the caller set uid=5 and the session holds uid=7, the JSON ends with uid=7.
     */
    private void appendBundle(JSONObject json) {
        Bundle bundle = SessionInfo.getInstance().buildBundle();
        if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
            for (String key : bundle.keySet()) {
                // Bundle.getString yields null for missing or non-String values, so those are sent
                // as "empty" as well.
                String value = bundle.getString(key);
                if (TextUtils.isEmpty(value)) {
                    value = "empty";
                }
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    DebugLog.logException(e, "json error");
                }
            }
        }
    }

    /**
     * Dismisses any previous dialog even if it is hidden; no OK listener is set, since the caller
     * learns of the failure through its callback.
     */
    private void showInvalidDataError() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(activity.getResources().getString(R.string.dlg_notice))
                .setMessage(activity.getResources().getString(R.string.dlg_invalid_data))
                .setOkText(activity.getResources().getString(R.string.dlg_retry)).build();
        dialog.show();
    }

    /**
     * Sends to the session domain's check URL, appends the caller's entries as plain query
     * parameters rather than inside the encrypted payload, and decrypts the reply with the time
     * code. The bundle must be non-null because its keys are iterated directly.
     */
    protected void sendBundleRequest(Bundle bundle, final ApiCallback callback, final boolean showDialog) {
        // Offline with showDialog, the callback gets type 3 after the user closes the notice;
        // without it, type 2 at once; a null callback gets nothing.
        if (!WebUtils.isNetworkAvailable()) {
            if (callback != null) {
                if (showDialog) {
                    showConnectionError(callback);
                } else {
                    callback.onResult(null, null, 2);
                }
            }
        } else {
            String url = SessionInfo.getInstance().getDomain().getCkUrl();
            // Current time in seconds, corrected by the server time offset
            final long serverTime = (System.currentTimeMillis() / 1000) + SessionInfo.getInstance().getOffsetSeconds();
            // Using the offset-corrected time keeps the code in step with the server despite a
            // skewed device clock: local 1000 s with offset -30 gives 970 s.
            String otp = TOTPUtils.getCode(key, serverTime);
            JSONObject json = new JSONObject();
            appendBundle(json);
            final String cryptKey = SecurityUtils.decrypt(key);
            // If encryption or encoding throws, the token stays empty and no q parameter is added.
            String token = "";
            try {
                String output = SecurityUtils.encrypt(cryptKey, json.toString());
                // The token covers both the encrypted payload and this code, so a change to either
                // yields a different token.
                token = TOTPUtils.getToken(key, output + otp);
                // URL-encoded so the ciphertext is carried as a single query value.
                url += "?" + "q=" + URLEncoder.encode(output, "UTF-8");
            } catch (Exception e) {
                DebugLog.logException(e, "encode error");
            }

            // Keys are appended as given; only values are UTF-8 URL-encoded.
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                String encode = "";
                try {
                    encode = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a standard Java charset, so this branch is not expected; if
                    // reached, the parameter is sent with an empty value.
                    e.printStackTrace();
                }
                url += "&" + key + "=" + encode;
            }

            // Here the code, app name and token go into the query string, whereas the other two
            // send methods pass them to the task as name/value pairs.
            url += "&" + "otp" + "=" + otp + "&" + "app" + "=" + PlayOneSDK.getInstance().getActivity().getString(R.string.sdk_app) + "&" + "token" + "=" + token;
            DebugLog.logDebug("API link >>> " + url);
            // The task reports type 1 with the raw body on success and type 2 with an exception on
            // failure.
            final ApiRequestTask request = new ApiRequestTask(activity, showDialog, new ApiCallback() {
                @Override
                public void onResult(String result, Exception e, int type) {
                    if (e != null) {
                        DebugLog.logException(e, "API error");
                    }
                    DebugLog.logInfo("API result >>> " + result);
                    switch (type) {
                        case 1:
                            // The reply is decrypted with the time code used for this request, not
                            // with cryptKey as in the other two methods.
                            String finalResult = SecurityUtils.decrypt(otp, result);
                            DebugLog.logInfo(finalResult);
                            ApiResponse response = ApiResponse.parseJson(finalResult, ApiResponse.class);
                            if (response != null) {
                                // Codes 100 and 102 log the user out, 101 is swallowed without a
                                // callback, 106 shows the server's message, and any other code
                                // passes the decrypted text to the caller as type 1.
                                switch (response.getCode()) {
                                    case 100:
                                    case 102:
                                        logout();
                                        break;
                                    case 101:
                                        break;
                                    case 106:
                                        showMessage(response.getMessage());
                                        break;
                                    default:
                                        if (callback != null) {
                                            callback.onResult(finalResult, null, 1);
                                        }
                                        break;
                                }
                            } else {
                                // An unparseable reply shows the invalid-data notice and also
                                // reports type 2 with a ResponseFormatException holding the
                                // decrypted text.
                                showInvalidDataError();

                                Exception exception = new ResponseFormatException("Json format wrong >>> " + finalResult);
                                if (callback != null) {
                                    callback.onResult(null, exception, 2);
                                }
                            }
                            break;
                        case 2:
                            if (callback != null) {
                                // A transport failure forwards the task's exception unchanged.
                                callback.onResult(null, e, 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // The thread pool executor lets requests run in parallel rather than queueing on
            // AsyncTask's default serial executor.
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "GET");
        }
    }

    /**
     * Encrypts the caller's entries together with the session bundle into q and sends to baseUrl +
     * path. The reply is decrypted with the same key that encrypted the request.
     */
    protected void sendRequest(String path, Bundle bundle, final boolean showDialog, final ApiCallback callback) {
        if (!WebUtils.isNetworkAvailable()) {
            if (callback != null) {
                if (showDialog) {
                    showConnectionError(callback);
                } else {
                    callback.onResult(null, null, 2);
                }
            }
        } else {
            String url = baseUrl + path;
            JSONObject json = new JSONObject();
            // A null or empty bundle is allowed; the JSON then holds only the session entries.
            if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
                for (String key : bundle.keySet()) {
                    String value = bundle.getString(key);
                    if (TextUtils.isEmpty(value)) {
                        value = "empty";
                    }
                    try {
                        json.put(key, value);
                    } catch (JSONException e) {
                        DebugLog.logException(e, "json error");
                    }
                }
            }
            final long serverTime = (System.currentTimeMillis() / 1000) + SessionInfo.getInstance().getOffsetSeconds();
            String otp = TOTPUtils.getCode(key, serverTime);
            // Runs after the caller's entries, so session values replace caller values that share
            // a key.
            appendBundle(json);
            final String cryptKey = SecurityUtils.decrypt(key);
            String token = "";
            try {
                String output = SecurityUtils.encrypt(cryptKey, json.toString());
                token = TOTPUtils.getToken(key, output + otp);
                url += "?" + "q=" + URLEncoder.encode(output, "UTF-8");
            } catch (Exception e) {
                DebugLog.logException(e, "encode error");
            }

            DebugLog.logDebug("API link >>> " + url);
            final ApiRequestTask request = new ApiRequestTask(activity, showDialog, new ApiCallback() {
                @Override
                public void onResult(String result, Exception e, int type) {
                    if (e != null) {
                        DebugLog.logException(e, "API error");
                    }
                    DebugLog.logInfo("API result >>> " + result);
                    switch (type) {
                        case 1:
                            // Decrypted with cryptKey, the same key that encrypted the outgoing
                            // payload.
                            String finalResult = SecurityUtils.decrypt(cryptKey, result);
                            DebugLog.logInfo(finalResult);
                            ApiResponse response = ApiResponse.parseJson(finalResult, ApiResponse.class);
                            if (response != null) {
                                // Same code handling as sendBundleRequest: logout for 100 and 102,
                                // nothing for 101, a notice for 106, and the callback otherwise.
                                switch (response.getCode()) {
                                    case 100:
                                    case 102:
                                        logout();
                                        break;
                                    case 101:
                                        break;
                                    case 106:
                                        showMessage(response.getMessage());
                                        break;
                                    default:
                                        if (callback != null) {
                                            callback.onResult(finalResult, null, 1);
                                        }
                                        break;
                                }
                            } else {
                                // The caller gets type 2 as well as the notice, so it can stop
                                // waiting for a result.
                                showInvalidDataError();

                                Exception exception = new ResponseFormatException("Json format wrong >>> " + finalResult);
                                if (callback != null) {
                                    callback.onResult(null, exception, 2);
                                }
                            }
                            break;
                        case 2:
                            if (callback != null) {
                                callback.onResult(null, e, 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // otp, app and token are passed to the task as name/value pairs
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "GET", "otp", otp, "app", PlayOneSDK.getInstance().getActivity().getString(R.string.sdk_app), "token", token);
        }
    }

    /**
     * Builds and sends the request exactly as sendRequest does, but the reply handling shows no
     * notices and never logs out. Every parsed code, 100 included, reaches the callback as type 1,
     * while a reply that does not parse produces no callback at all.
     */
    protected void sendRequestSilently(String path, Bundle bundle, final boolean showDialog, final ApiCallback callback) {
        if (!WebUtils.isNetworkAvailable()) {
            if (callback != null) {
                if (showDialog) {
                    showConnectionError(callback);
                } else {
                    callback.onResult(null, null, 2);
                }
            }
        } else {
            String url = baseUrl + path;
            JSONObject json = new JSONObject();
            if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
                for (String key : bundle.keySet()) {
                    String value = bundle.getString(key);
                    if (TextUtils.isEmpty(value)) {
                        value = "empty";
                    }
                    try {
                        json.put(key, value);
                    } catch (JSONException e) {
                        DebugLog.logException(e, "json error");
                    }
                }
            }
            final long serverTime = (System.currentTimeMillis() / 1000) + SessionInfo.getInstance().getOffsetSeconds();
            String otp = TOTPUtils.getCode(key, serverTime);
            appendBundle(json);
            final String cryptKey = SecurityUtils.decrypt(key);
            String token = "";
            try {
                String output = SecurityUtils.encrypt(cryptKey, json.toString());
                token = TOTPUtils.getToken(key, output + otp);
                url += "?" + "q=" + URLEncoder.encode(output, "UTF-8");
            } catch (Exception e) {
                DebugLog.logException(e, "encode error");
            }

            DebugLog.logDebug("API link >>> " + url);
            final ApiRequestTask request = new ApiRequestTask(activity, showDialog, new ApiCallback() {
                @Override
                public void onResult(String result, Exception e, int type) {
                    if (e != null) {
                        DebugLog.logException(e, "API error");
                    }
                    // Logged at warning level here rather than info.
                    DebugLog.logWarning("API result >>> " + result);
                    switch (type) {
                        case 1:
                            String finalResult = SecurityUtils.decrypt(cryptKey, result);
                            DebugLog.logInfo(finalResult);
                            ApiResponse response = ApiResponse.parseJson(finalResult, ApiResponse.class);
                            if (response != null) {
                                switch (response.getCode()) {
                                    // Code 100 is handled the same as the default, so the caller
                                    // sees it instead of a logout.
                                    case 100:
                                        if (callback != null) {
                                            callback.onResult(finalResult, null, 1);
                                        }
                                        break;
                                    default:
                                        if (callback != null) {
                                            callback.onResult(finalResult, null, 1);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (callback != null) {
                                callback.onResult(null, e, 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // Same name/value pairs for the code, app name and token as in sendRequest.
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "GET", "otp", otp, "app", PlayOneSDK.getInstance().getActivity().getString(R.string.sdk_app), "token", token);
        }
    }
}
