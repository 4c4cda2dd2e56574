/*
 * A dialog fragment that shows one web page in a window sized to 95% of the screen, with a title
 * and an optional browser-style toolbar. newInstance stores the URL, title, control flag and
 * rotation flag in the fragment arguments, and onCreateView reads them back. onCreateView then
 * sets up the WebView with a WebEventClient and loads either the URL or, when the network is down,
 * a fixed error page. The page-load callback spins the refresh icon from "start" to "finish", and
 * every toolbar button is routed through the single onClick.
 */
package net.melsatro.sdk.dialog;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsatro.sdk.Callback;
import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.core.WebEventClient;
import net.melsatro.sdk.core.WebUtils;

public class RotatableWebViewDialog extends DialogFragment implements View.OnClickListener {

    private Animation reloadAnimation;

    private WebView webView;
    private ImageView backButton;
    private ImageView nextButton;
    private ImageView refreshButton;
    private ImageView homeButton;
    private ImageView closeButton;


    private String url;
    /**
     * Built-in page loaded with loadData instead of the URL when no network is available. Its
     * viewport meta tag makes it fit the device width.
     */
    private String errorPageHtml = "<html><head><meta charset='UTF-8' name='viewport' content='width=device-width, initial-scale=1'></head>"
            + "<body><center>Không thể kết nối đến server, vui lòng thử lại</center></body></html>";

    /**
     * The arguments live in the Bundle, so they are still there when the fragment is recreated.
     * canRotate is a string, and later code compares only against "1".
     */
    public static RotatableWebViewDialog newInstance(String url, String title, boolean controls, String canRotate) {
        RotatableWebViewDialog wv = new RotatableWebViewDialog();
        Bundle args = new Bundle();
        args.putString("WV_URL", url);
        args.putString("WV_TITLE", title);
        args.putBoolean("WV_CONTROL", controls);
        args.putString("WV_ROTATORY", canRotate);
        wv.setArguments(args);
        return wv;
    }

    /**
     * The dialog becomes non-cancelable, so back presses and outside touches do nothing and only
     * the close button dismisses it. Each screen side is scaled by 0.95. For example, a 1080x1920
     * screen gives a long side of 1824 and a short side of 1026. In portrait the window is 1026
     * wide and 1824 tall; otherwise the two sides swap.
     */
    private void adjustDialogSize() {
        this.setCancelable(false);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int longSide  = (int) (Math.max(outMetrics.widthPixels, outMetrics.heightPixels) * 0.95);
        int shortSide = (int) (Math.min(outMetrics.widthPixels, outMetrics.heightPixels) * 0.95);

        if(WebUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(shortSide, longSide);
        } else {
            getDialog().getWindow().setLayout(longSide, shortSide);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == closeButton) {
            dismiss();
        }

        else if(v == backButton) {
            // The canGoBack guard makes the button a no-op when there is no history to go back to.
            if(webView.canGoBack())
                webView.goBack();
        }

        else if(v == nextButton) {
            if(webView.canGoForward())
                webView.goForward();
        }

        else if(v == refreshButton) {
            webView.reload();
        }

        else if(v == homeButton) {
            // Home repeats the same offline check as the first load, so it also acts as a retry
            // after the error page. With an empty or null URL it does nothing.
            if(!TextUtils.isEmpty(url)) {
                if(!WebUtils.isNetworkAvailable()) {
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.getSettings().setSupportZoom(false);
                    webView.getSettings().setBuiltInZoomControls(false);
                    webView.loadData(errorPageHtml, "text/html; charset=utf-8", null);
                }
                else {
                    // Scrolling and zoom come back after an error page.
                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen theme with no title bar. The actual window size is set later by
        // adjustDialogSize.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why it comes
        // first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View layout = inflater.inflate(R.layout.dialog_webview, container, false);

        // The animation is loaded with the SDK singleton's activity rather than getActivity(), so
        // that singleton must already hold an activity.
        reloadAnimation = AnimationUtils.loadAnimation(PlayOneSDK.getInstance().getActivity(), R.anim.reload_button);

        // Find the WebView components by id
        webView     = layout.findViewById(R.id.webview);

        // Find the toolbar buttons
        closeButton = layout.findViewById(R.id.webview_iv_close);
        backButton  = layout.findViewById(R.id.webview_iv_back);
        nextButton  = layout.findViewById(R.id.webview_iv_next);

        refreshButton   = layout.findViewById(R.id.webview_iv_refresh);
        homeButton      = layout.findViewById(R.id.webview_iv_home);

        // Register the buttons callback
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        refreshButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);


        // The URL is kept in a field so the home button can reload the starting page later.
        url = getArguments().getString("WV_URL");

        // With an empty or null URL the WebView is left unconfigured and blank, but the buttons
        // stay wired.
        if(!TextUtils.isEmpty(url)) {
            WebEventClient wvc = new WebEventClient(getActivity(), pageLoadListener);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            webView.getSettings().setSavePassword(false);

            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // The client is attached before any load, so the first load's start and finish events
            // reach pageLoadListener.
            webView.setWebViewClient(wvc);

            // When offline, scrollbars and zoom are switched off while the static error page is
            // shown.
            if(!WebUtils.isNetworkAvailable()) {
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.loadData(errorPageHtml, "text/html; charset=utf-8", null);
            }
            else
                webView.loadUrl(url);
        }

        String title = getArguments().getString("WV_TITLE");
        if(!TextUtils.isEmpty(title)) {
            // limit title to 10 characters if we are in Portrait mode
            if(WebUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT && title.length() > 10)
                title = title.substring(0, 10) + "...";
            // Example: "Daily Rewards Event" (19 characters) in portrait becomes "Daily Rewa...".
            TextView tv = layout.findViewById(R.id.webview_tv_title);
            tv.setText(title);
        }

        // The control flag defaults to false, which hides the four navigation buttons. The close
        // button is never hidden.
        if(!getArguments().getBoolean("WV_CONTROL", false)) {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
        }

        // The rotation flag is read but currently triggers no action
        String r = getArguments().getString("WV_ROTATORY");
        if(!TextUtils.isEmpty(r) && r.equals("1") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }

        return layout;
    }

    /**
     * This is created at construction time but only fires after a load starts, and by then
     * refreshButton and reloadAnimation are set. Any result other than "start" or "finish" is
     * ignored.
     */
    private Callback<String> pageLoadListener =  new Callback<String>() {
        @Override
        public void onResult(String result) {
            if("start".equals(result)) {
                refreshButton.startAnimation(reloadAnimation);
            }
            else if("finish".equals(result)) {
                refreshButton.clearAnimation();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Resizing on every start makes the window follow whatever orientation is current when the
        // dialog becomes visible.
        adjustDialogSize();
    }

}
