/*
 * Shows a URL in a square web view dialog that cannot be cancelled, with a title, optional
 * navigation controls and a contact-us link. newInstance stores the URL, title, control flag and
 * layout type in the fragment arguments. onCreateView reads them back, configures the WebView and
 * starts loading. setupWindow sizes the window in onCreateView and again in onStart. A
 * WebEventClient reports page start and finish through webViewCallback, which spins or stops the
 * refresh icon. On close, whether a session key exists and the layout type decide between showing
 * the floating button and opening a login dialog.
 */
package net.melsatro.sdk.dialog;

import android.app.DialogFragment;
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
import net.melsatro.sdk.info.SessionInfo;

public class WebViewDialog extends DialogFragment implements View.OnClickListener {
    private WebView webView;
    private ImageView backButton;
    private ImageView nextButton;
    private ImageView refreshButton;
    private ImageView homeButton;
    private ImageView closeButton;
    private TextView contactUsView;
    /**
     * Loaded once in onCreateView from the SDK's activity. webViewCallback starts it when a page
     * starts and clears it when the page finishes.
     */
    private Animation refreshAnimation;

    private String url;
    private String title;
    private boolean showControls;
    /**
     * Read from the arguments at the end of onCreateView. Used only when closing without a session
     * key.
     */
    private int layoutType;

    /**
     * "start" runs the refresh animation and "finish" clears it. Messages beginning with "code"
     * are matched but do nothing, and any other message is ignored.
     */
    private Callback<String> webViewCallback = new Callback<String>() {
        @Override
        public void onResult(String result) {
            if ("start".equals(result)) {
                refreshButton.startAnimation(refreshAnimation);
            } else if ("finish".equals(result)) {
                refreshButton.clearAnimation();
            } else if (result.startsWith("code")) {

            }
        }
    };

    /**
     * All four values travel in the arguments Bundle, so they are still there when the fragment is
     * re-created. Unlike the BaseDialog subclasses, nothing is registered with PlayOneSDK here.
     */
    public static WebViewDialog newInstance(String url, String title, boolean showControls, int layoutType) {
        WebViewDialog dialog = new WebViewDialog();
        final Bundle args = new Bundle();
        args.putString("WV_URL", url);
        args.putString("WV_TITLE", title);
        args.putBoolean("WV_CONTROL", showControls);
        args.putInt("WV_LAYOUT", layoutType);
        dialog.setArguments(args);
        return dialog;
    }

    // Square window, 90% of the shorter screen side
    private void setupWindow() {
        // Not cancelable, so the back key and taps outside do not close it; only the buttons that
        // call dismiss() do.
        setCancelable(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a 1080 x 1920 screen the shorter side is 1080, and 1080 * 0.9 gives 972, so the
        // window is 972 x 972 pixels. The cast drops any fraction, so 1081 * 0.9 = 972.9 also
        // becomes 972.
        int side = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.9);
        getDialog().getWindow().setLayout(side, side);
    }

    /**
     * Returns input unchanged when it is null, empty or shorter than maxLength. Otherwise it keeps
     * the first maxLength characters and appends three dots. With maxLength 17, a 16-character
     * title stays as is, but a 17-character title becomes 20 characters: all 17 plus "...".
     */
    public String ellipsize(String input, int maxLength) {
        String ellip = "...";
        if (TextUtils.isEmpty(input) || input.length() < maxLength) {
            return input;
        }
        return input.substring(0, maxLength) + ellip;
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
            // With a session key, closing calls showIfEnabled() on the floating button manager. Without one,
            // layoutType 10 opens LoginPhoneDialog and any other value opens
            // LoginRegistrationDialog.
            if (!TextUtils.isEmpty(AppConfig.getInstance().getSessionKey())) {
                PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
            } else {
                if (layoutType == 10) {
                    LoginPhoneDialog.newInstance().show(getFragmentManager(), "LoginPhoneDlg");
                } else {
                    LoginRegistrationDialog.newInstance().show(getFragmentManager(), "LoginRegistrationDlg");
                }
            }
        } else if (v == backButton) {
            // This control does not step back in web history. It closes the dialog and reopens
            // payment through PlayOneSDK.openPayment().
            dismiss();
            PlayOneSDK.getInstance().openPayment();
        } else if (v == nextButton) {
            // Moves forward only when the history has a forward entry; otherwise the tap does
            // nothing.
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v == refreshButton) {
            webView.reload();
        } else if (v == homeButton) {
            // Home reloads the URL from the arguments, kept in url by onCreateView.
            if (!TextUtils.isEmpty(url))
                webView.loadUrl(url);
        } else if (v == contactUsView) {
            String title = getString(R.string.webview_contact_us);
            // Acts only when session information has a non-empty support link; otherwise this
            // dialog stays open.
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                dismiss();
                String fullUrl = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getSupportLink());
                WebUtils.showWebViewDialog(getActivity(), title, false, fullUrl);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen, no-title theme is set before the dialog is created. setupWindow later
        // shrinks the window to the square size.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout draws a background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialog_webview_square, container, false);
        setupWindow();
        refreshAnimation = AnimationUtils.loadAnimation(PlayOneSDK.getInstance().getActivity(), R.anim.reload_button);
        webView = v.findViewById(R.id.webview);
        closeButton = v.findViewById(R.id.webview_iv_close);
        backButton = v.findViewById(R.id.webview_iv_back);
        nextButton = v.findViewById(R.id.webview_iv_next);
        refreshButton = v.findViewById(R.id.webview_iv_refresh);
        homeButton = v.findViewById(R.id.webview_iv_home);
        contactUsView = v.findViewById(R.id.webview_tv_contact_us);

        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        contactUsView.setOnClickListener(this);

        url = getArguments().getString("WV_URL");
        // Settings and the client are applied only when a URL was given. With an empty URL the
        // WebView stays blank and home does nothing.
        if (!TextUtils.isEmpty(url)) {
            // The client gets webViewCallback, which lets the refresh animation follow page loads.
            WebEventClient webclient = new WebEventClient(getActivity(), webViewCallback);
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
            webView.setWebViewClient(webclient);
            webView.loadUrl(url);
        }
        title = getArguments().getString("WV_TITLE");
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = v.findViewById(R.id.webview_tv_title);
            // Titles of 17 characters or more are shortened by ellipsize.
            titleView.setText(ellipsize(title, 17));
        }
        showControls = getArguments().getBoolean("WV_CONTROL", false);
        // Without controls, back, forward, refresh and home are set to GONE and take no space;
        // close and contact us stay.
        if (!showControls) {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
        }
        // 10 is used only when the argument is missing; newInstance always stores one.
        layoutType = getArguments().getInt("WV_LAYOUT", 10);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The square size is applied again each time the fragment starts, not only when its view
        // is created.
        setupWindow();
    }
}
