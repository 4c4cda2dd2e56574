/*
 * Reports page start and finish to a callback and intercepts URLs that contain the event_id string
 * resource. An intercepted URL is parsed into a Bundle of key/value pairs taken from the text
 * after "<event_id>://". The Bundle's "action" value then chooses what happens: open the url in a
 * browser, copy msg to the clipboard, or show a full-screen RotatableWebViewDialog. Any other URL
 * gets WebViewClient's default handling.
 */
package net.melsatro.sdk.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import net.melsatro.sdk.Callback;
import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.dialog.RotatableWebViewDialog;

/**
 * Handle the click event of webview
 */
public class WebEventClient extends WebViewClient {
    private Activity activity;
    private Callback<String> callback;

    public WebEventClient(Activity act, Callback<String> callback) {
        this.activity = act;
        this.callback = callback;
    }

    /**
     * Example: "<event_id>://action=copy&msg=hi%20there" gives action="copy" and msg="hi there".
     * Returns null when the keyword is absent, when nothing follows it, or when parsing throws.
     */
    private Bundle getMessageFromUrl(String url) {
        try {
            Bundle bundle = new Bundle();
            String keyword = PlayOneSDK
                    .getInstance()
                    .getActivity()
                    .getString(R.string.event_id) + "://";
            String data = "";
            if (url.contains(keyword)) {
                // Element 1 is the text after the first keyword occurrence. A URL that ends right
                // at the keyword has no element 1, and the exception is caught below, so the
                // method returns null.
                data = url.split(keyword)[1];
            }

            if (!TextUtils.isEmpty(data)) {
                for (String param : data.split("&")) {
                    // A pair without '=' gives -1, and substring(0, -1) throws, so one malformed
                    // pair makes the whole URL return null.
                    int indexOfEqual = param.indexOf("=");
                    String key = param.substring(0, indexOfEqual);
                    String value = URLDecoder.decode(param.substring(indexOfEqual + 1), "UTF-8");
                    // Values are URL-decoded as UTF-8, but keys are not; a repeated key keeps the
                    // last value.
                    bundle.putString(key, value);
                }
                return bundle;
            }
        } catch (Exception e) {
            DebugLog.logException(e, "getMessageFromUrl error");
        }
        return null;
    }

    /**
     * A missing or unknown action is ignored.
     */
    private void handleAction(Bundle bundle) {
        String action = bundle.getString("action");
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("open_browser")) {
                String url = bundle.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(url));
                    PlayOneSDK.getInstance().getActivity().startActivity(browserIntent);
                }
            } else if (action.equals("copy")) {
                String msg = bundle.getString("msg");
                ClipboardManager clipboard = (ClipboardManager) PlayOneSDK.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Event", msg);
                clipboard.setPrimaryClip(clip);
            } else if (action.equals("open_fullscreen")) {
                String url = bundle.getString("url");
                String rotatory = bundle.getString("rotatory");
                // Both url and rotatory are required. rotatory is passed to the dialog as the raw
                // string, and this action uses the constructor's activity instead of the SDK
                // activity.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(rotatory)) {
                    RotatableWebViewDialog
                            .newInstance(url,
                                    PlayOneSDK.getInstance().getActivity().getString(R.string.webview_event),
                                    true,
                                    rotatory)
                            .show(activity.getFragmentManager(), "WebViewFullScreenDlg");
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The callback receives the literal strings "start" and "finish" as load progress signals.
        callback.onResult("finish");
        DebugLog.logWarning("webview finish url >>> " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.onResult("start");
        DebugLog.logWarning("webview start url >>> " + url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugLog.logWarning("webview loading url >>> " + url);
        boolean isHandled = false;
        String keyword = PlayOneSDK
                .getInstance()
                .getActivity()
                .getString(R.string.event_id);
        // The match uses the bare event_id without "://". Any matching URL is always consumed and
        // never loaded, even when parsing returns null.
        if (url.contains(keyword)) {
            Bundle bundle = getMessageFromUrl(url);
            if (bundle != null) {
                handleAction(bundle);
            }
            isHandled = true;
        } else {
            // WebViewClient's default returns false, which lets the WebView load the URL itself.
            isHandled = super.shouldOverrideUrlLoading(view, url);
        }
        return isHandled;
    }
}
