/*
 * Shows a web page in a dialog sized to 95% of the screen, with a title and an optional
 * back/forward/refresh/home toolbar, and decides where the user goes once it is closed.
 * newInstance stores the URL, title, control flag and layout type as arguments. onCreateView
 * copies them into fields, sets up the WebView with a WebEventClient, and loads either the URL or
 * a fixed error page when offline. The page-load callback spins the refresh icon between "start"
 * and "finish". On close, a non-empty session key from AppConfig brings back the SDK's floating
 * button; otherwise layoutType picks which login dialog opens.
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
import net.melsatro.sdk.info.AppConfig;

public class WebViewDialog2 extends DialogFragment implements View.OnClickListener {

    private Animation reloadAnimation;
    private WebView webView;
    private ImageView backButton;
    private ImageView nextButton;
    private ImageView refreshButton;
    private ImageView homeButton;
    private ImageView closeButton;


    /**
     * url, title and layoutType are filled in by onCreateView, and onClick reads url and
     * layoutType afterwards.
     */
    private String url;
    /**
     * Holds the title as displayed, which may be the portrait-truncated form.
     */
    private String title;
    private boolean controlsVisible;
    private int layoutType;
    /**
     * Page loaded with loadData when no network is available, sized to the device width by its
     * viewport tag.
     */
    private String errorPageHtml = "<html><head><meta charset='UTF-8' name='viewport' content='width=device-width, initial-scale=1'></head>"
            + "<body><center>Không thể kết nối đến server, vui lòng thử lại</center></body></html>";

    /**
     * The argument keys written here must match the ones read in onCreateView. layoutType is stored
     * under "WV_LAYOUT".
     */
    public static WebViewDialog2 newInstance(String url, String title, boolean controls, int layoutType) {
        WebViewDialog2 wv = new WebViewDialog2();
        Bundle args = new Bundle();
        args.putString("WV_URL", url);
        args.putString("WV_TITLE", title);
        args.putBoolean("WV_CONTROL", controls);
        args.putInt("WV_LAYOUT", layoutType);
        wv.setArguments(args);
        return wv;
    }

    /**
     * The dialog becomes non-cancelable, so only the close button ends it. Both screen sides are
     * scaled by 0.95. For example, a 720x1280 screen in landscape gives a 1216x684 window, and in
     * portrait a 684x1216 one.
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
            // dismiss runs first, and the follow-up dialog is then shown through this fragment's
            // manager within the same click.
            dismiss();

            // An empty or null session key skips the floating button and opens a login dialog
            // instead.
            if(!TextUtils.isEmpty(AppConfig.getInstance().getSessionKey()))
                PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
            else {
                // layoutType 10, which is also the default when the argument is missing, opens
                // phone login. Any other value opens the registration dialog.
                if(layoutType == 10)
                    LoginPhoneDialog.newInstance().show(getFragmentManager(), "LoginPhoneDlg");
                else
                    LoginRegistrationDialog.newInstance().show(getFragmentManager(), "LoginRegistrationDlg");
            }
        }

        else if(v == backButton) {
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
            if(!TextUtils.isEmpty(url)) {
                // Home repeats the initial offline check, so it doubles as a retry after the error
                // page. With an empty or null URL it does nothing.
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
        // A full-screen theme with no title bar. adjustDialogSize sets the real window size
        // afterwards.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features have to be requested before the dialog's content is set, so this call
        // comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View layout = inflater.inflate(R.layout.dialog_webview, container, false);

        // The window is already available here, so it is sized once now and again in onStart.
        adjustDialogSize();

        // Loaded with the SDK singleton's activity, which must already be set.
        reloadAnimation = AnimationUtils.loadAnimation(PlayOneSDK.getInstance().getActivity(), R.anim.reload_button);

        // Find the WebView component by id
        webView     = layout.findViewById(R.id.webview);

        // Find the button by id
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


        url = getArguments().getString("WV_URL");

        // With an empty or null URL the WebView stays blank and unconfigured, while the toolbar
        // still works.
        if(!TextUtils.isEmpty(url)) {
            // Use the WebViewClient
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

            // The client is set before loading so that start and finish events reach
            // pageLoadListener.
            webView.setWebViewClient(wvc);

            // When offline, scrolling and zoom are turned off for the static error page.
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

        title = getArguments().getString("WV_TITLE");
        if(!TextUtils.isEmpty(title)) {
            // limit title to 10 characters if we are in Portrait mode
            if(WebUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT && title.length() > 10)
                title = title.substring(0, 10) + "...";
            // Example: a 19-character title such as "Daily Rewards Event" shows as "Daily Rewa..."
            // in portrait.
            TextView tv = layout.findViewById(R.id.webview_tv_title);
            tv.setText(title);
        }

        // Defaults to false, which hides the four navigation buttons. The close button always
        // stays visible.
        controlsVisible = getArguments().getBoolean("WV_CONTROL", false);
        if(controlsVisible == false) {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
        }

        // Read last in view setup. The close button that reads it only exists once this method has
        // run.
        layoutType = getArguments().getInt("WV_LAYOUT", 10);

        return layout;
    }

    /**
     * Built at construction time, but it only fires after a load begins, by which point
     * refreshButton and reloadAnimation are set. Other result strings are ignored.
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
        // Resizing here re-applies the 95% size in whatever orientation is current each time the
        // dialog starts.
        adjustDialogSize();
    }
}
