/*
 * Drives the SDK's login, registration, floating-menu and payment flows to each page dialog. For
 * each one it checks the URL loaded, the title and toolbar, and where closing leads. fetchPage
 * checks a URL by asserting a 200 answer from SdkServer and returns the body. fetch then looks up
 * the request SdkServer logged for that path and returns the q fields it recorded; this is how the
 * encrypted query's platform and lang are read. logIn registers an account, logs in through the
 * phone login dialog and shows the floating button, which the menu and payment tests need.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import net.melsatro.sdk.floating.FloatingButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the page dialogs as the login, registration, menu and payment dialogs open them. */
public class WebViewDialogTest extends SdkTestBase {

    @Test
    public void forgotPasswordOpensTheSignedPageAndCloseGoesBackToPhoneLogin() throws Exception {
        Dialog login = launchToLogin();
        click(login, R.id.login_phone_iv_check_box);
        click(login, R.id.login_phone_tv_forget_pass);
        Dialog web = waitForFragment("WebViewDlg");
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The forgot page gets one encrypted q parameter; fetch below shows what it carries.
        assertTrue(url, url.startsWith(SdkServer.BASE + "pages/forgot.html?q="));
        Map<String, String> q = fetch(url);
        assertEquals("android", q.get("platform"));
        assertEquals("vi", q.get("lang"));
        assertFalse(q.get("device_id").isEmpty());
        // The title is expected cut short, ending in "...", rather than the page's full name.
        assertEquals("Quên mật k...", ((TextView) web.findViewById(R.id.webview_tv_title)).getText().toString());
        // The refresh button is hidden in this dialog; the menu event dialog below shows it and
        // uses it.
        assertEquals(View.GONE, web.findViewById(R.id.webview_iv_refresh).getVisibility());

        click(web, R.id.webview_iv_close);
        assertFalse(showing("WebViewDlg"));
        waitForFragment("LoginPhoneDlg");
    }

    @Test
    public void registrationContactUsClosesBackToTheRegistrationForm() throws Exception {
        Dialog login = launchToLogin();
        click(login, R.id.login_phone_iv_check_box);
        click(login, R.id.login_phone_btn_register);
        click(waitForFragment("LoginRegistrationDlg"), R.id.login_registration_tv_contact_us);
        Dialog web = waitForFragment("WebViewDlg");
        assertEquals("android", fetch(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl()).get("platform"));
        click(web, R.id.webview_iv_close);
        waitForFragment("LoginRegistrationDlg");
        // Close goes back to the registration form only; the phone login dialog does not reappear.
        assertFalse(showing("LoginPhoneDlg"));
    }

    @Test
    public void policyOpensTheRotatableDialogWithThePlainQueryAndCloseOnlyCloses() throws Exception {
        Dialog login = launchToLogin();
        click(login, R.id.login_phone_tv_policy);
        Dialog web = waitForFragment("WebViewFullScreenDlg");
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // Unlike the forgot page, policy gets a plain query checked as one exact string, so adding
        // or reordering a parameter fails here.
        assertEquals(SdkServer.BASE + "pages/policy.html?platform=android&version=1.0.0&app=langgame&lang=vi", url);
        fetch(url);
        assertEquals(View.VISIBLE, web.findViewById(R.id.webview_iv_home).getVisibility());
        click(web, R.id.webview_iv_close);
        assertFalse(showing("WebViewFullScreenDlg"));
        // Close only dismisses the full-screen dialog; the login dialog under it stays showing.
        assertTrue(login.isShowing());
    }

    @Test
    public void menuEventsHaveWorkingControlsAndCloseShowsTheFloatingButton() throws Exception {
        logIn();
        View button = FloatingButton.container;
        // A down and an up at the same point, with no move between them, act as a tap on the
        // floating button that opens MenuSettingsDlg.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_rl_event_list);
        Dialog web = waitForFragment("WebViewDlg");
        WebView wv = web.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(wv);
        String url = sw.getLastLoadedUrl();
        assertEquals(activity.getString(R.string.webview_event), ((TextView) web.findViewById(R.id.webview_tv_title)).getText().toString());
        // The page body names the logged-in account, so the menu's URL carries the session's user.
        assertTrue(fetchPage(url).contains("<p id=\"account\">player0001</p>"));

        View refresh = web.findViewById(R.id.webview_iv_refresh);
        WebViewClient client = sw.getWebViewClient();
        // The client's callbacks are called directly. The refresh icon animates from page start
        // and stops at page finish.
        client.onPageStarted(wv, url, null);
        assertNotNull(refresh.getAnimation());
        client.onPageFinished(wv, url);
        assertNull(refresh.getAnimation());
        click(web, R.id.webview_iv_refresh);
        assertEquals(1, sw.getReloadInvocations());
        String other = SdkServer.BASE + "pages/support.html";
        // Loads a second page and gives the shadow a two-entry history, url then other, for the
        // back and next buttons to act on.
        wv.loadUrl(other);
        sw.pushEntryToHistory(url);
        sw.pushEntryToHistory(other);
        click(web, R.id.webview_iv_back);
        assertEquals(1, sw.getGoBackInvocations());
        click(web, R.id.webview_iv_next);
        assertEquals(1, sw.getGoForwardInvocations());
        click(web, R.id.webview_iv_home);
        // Home loads the dialog's first URL again, not the page shown now.
        assertEquals(url, sw.getLastLoadedUrl());

        click(web, R.id.webview_iv_close);
        assertFalse(showing("WebViewDlg"));
        // Closing the menu's page dialog attaches the floating button again.
        assertNotNull(FloatingButton.container.getParent());
    }

    @Test
    public void paymentInsideLinkOpensTheSquareDialogAndBackReturnsToPayment() throws Exception {
        logIn();
        PlayOneSDK.getInstance().openPayment();
        ListView list = waitForFragment("PaymentDlg").findViewById(R.id.payment_lv_content);
        // Waits up to 5 s for the three payment items. Position 2 is the in-game card, whose
        // dialog is titled "Card (in game)".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000);
        list.performItemClick(null, 2, 2);
        Dialog web = waitForFragment("SquareWebViewDlg");
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(SdkServer.BASE + "pages/pay_inside.html?q="));
        assertTrue(fetchPage(url).contains("<p id=\"account\">player0001</p>"));
        assertEquals("Card (in game)", ((TextView) web.findViewById(R.id.webview_tv_title)).getText().toString());
        // In the square dialog, back closes the dialog and returns to PaymentDlg. In WebViewDlg,
        // back calls goBack on the WebView instead.
        click(web, R.id.webview_iv_back);
        assertFalse(showing("SquareWebViewDlg"));
        waitForFragment("PaymentDlg");
    }

    @Test
    public void offlineTheDialogsShowTheStaticErrorPage() {
        Dialog login = launchToLogin();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are set to disconnected, so no network reports connected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        click(login, R.id.login_phone_tv_policy);
        Dialog policy = waitForFragment("WebViewFullScreenDlg");
        assertOffline(policy);
        click(policy, R.id.webview_iv_close);
        click(login, R.id.login_phone_iv_check_box);
        click(login, R.id.login_phone_tv_forget_pass);
        assertOffline(waitForFragment("WebViewDlg"));
    }

    /**
     * Offline, a dialog loads no URL. It shows static HTML through loadData, recognised here by
     * its connection-error text.
     */
    private void assertOffline(Dialog web) {
        ShadowWebView sw = shadowOf((WebView) web.findViewById(R.id.webview));
        assertNull(sw.getLastLoadedUrl());
        assertTrue(sw.getLastLoadData().data.contains("Không thể kết nối đến server"));
    }

    private void logIn() {
        server.addAccount("player0001", "secret123", "p@x.vn", "default", null);
        Dialog login = launchToLogin();
        click(login, R.id.login_phone_iv_check_box);
        type(login, R.id.login_phone_et_username, "player0001");
        type(login, R.id.login_phone_et_password, "secret123");
        click(login, R.id.login_phone_btn_confirm);
        // Allows up to 10 s for the login round trip to SdkServer to close the phone login dialog.
        waitFor(() -> !showing("LoginPhoneDlg"), 10000);
        PlayOneSDK.getInstance().showFloatingButton();
        waitFor(() -> FloatingButton.container.getParent() != null, 5000);
    }

    /** Fetches the page as the WebView would; the stand-in answers 403 unless q decrypts and the token checks. */
    static String fetchPage(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Map<String, String> fetch(String url) throws Exception {
        fetchPage(url);
        String path = new URL(url).getPath();
        // Among the requests SdkServer logged for this path (query excluded), reduce keeps the
        // last one, the request fetchPage just made, and returns its q fields. get() throws
        // NoSuchElementException when no request was logged.
        return server.requests().stream().filter(r -> r.path.equals(path)).reduce((a, b) -> b).get().q;
    }
}
