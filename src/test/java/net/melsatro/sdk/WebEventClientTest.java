/*
 * Checks what the forgot-password page dialog's WebViewClient does with the page's sdkevent links.
 * openForgotPasswordPage walks the login dialog to that dialog and keeps its WebView and the
 * page's HTML. tap looks up a link's href by id in that HTML and passes it to tapUrl. tapUrl hands
 * the URL to the client's shouldOverrideUrlLoading, then runs the main looper so that any work the
 * client posted has run before the asserts. Each test calls openForgotPasswordPage first, because
 * tap and tapUrl read the fields it fills.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the `sdkevent://` links of a page, clicked in the forgot-password dialog. */
public class WebEventClientTest extends SdkTestBase {
    private static final String PAGE = SdkServer.BASE + "pages/forgot.html";
    private WebView webView;
    private String html;

    private void openForgotPasswordPage() throws Exception {
        Dialog login = launchToLogin();
        click(login, R.id.login_phone_iv_check_box);
        click(login, R.id.login_phone_tv_forget_pass);
        webView = waitForFragment("WebViewDlg").findViewById(R.id.webview);
        html = WebViewDialogTest.fetchPage(shadowOf(webView).getLastLoadedUrl());
    }

    /** What the page's link with this id asks the client to load, as a tap on it would. */
    private boolean tap(String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(id, m.find());
        return tapUrl(m.group(1));
    }

    private boolean tapUrl(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void openBrowserStartsTheBrowserWithTheUrl() throws Exception {
        openForgotPasswordPage();
        assertTrue(tap("open_browser"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(PAGE, intent.getDataString());
        // A bare open_browser event with no url is still consumed (true), but it starts no
        // Activity.
        assertTrue(tapUrl("sdkevent://action=open_browser"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        openForgotPasswordPage();
        assertTrue(tap("copy"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("forgot-guest", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openFullscreenOpensTheRotatableDialogOnlyWithUrlAndRotatory() throws Exception {
        openForgotPasswordPage();
        // With a url but no rotatory parameter, the event is consumed yet opens no dialog. The
        // page's own open_fullscreen link, tapped next, does open it.
        assertTrue(tapUrl(SdkServer.EVENT_ID + "://action=open_fullscreen&url=" + PAGE));
        assertFalse(showing("WebViewFullScreenDlg"));
        assertTrue(tap("open_fullscreen"));
        Dialog full = waitForFragment("WebViewFullScreenDlg");
        assertEquals(PAGE, shadowOf((WebView) full.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(showing("WebViewDlg"));
    }

    @Test
    public void otherLinksLoadInThePage() throws Exception {
        openForgotPasswordPage();
        // false means the client leaves the load to the WebView, so no Activity starts and no
        // full-screen dialog opens.
        assertFalse(tapUrl(SdkServer.BASE + "pages/support.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(showing("WebViewFullScreenDlg"));
    }
}
