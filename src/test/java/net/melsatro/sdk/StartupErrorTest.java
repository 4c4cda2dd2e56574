/*
 * Walks the start-up chain through its failure replies: no network, a failing time request, a link
 * failure, then the update prompt. It also covers the session-check replies that log the user out
 * or cannot be read. Each step changes the server or the network first and then clicks the retry
 * notice, so a single launch is driven from one failure to the next. startWithSession writes an
 * encrypted token straight into the LaunchActivity preferences and relaunches, so start-up
 * verifies that token. hostLogouts counts every onLogout line, so its value adds up over the whole
 * test.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import net.melsatro.sdk.info.AppConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sdkserver.SdkServer;
import vn.sdk.lib.SecurityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up chain's failures and the replies every ApiRequest handles (jobs 3 and 20). */
public class StartupErrorTest extends SdkTestBase {
    /**
     * Message the update notice shows in both update tests.
     */
    private static final String UPDATE = "A new version of the game is available";
    /**
     * Session-check route whose next reply the session test replaces.
     */
    private static final String VERIFY = "user/verify_access_token";

    @Test
    public void offlineTimeAndLinkFailuresOfferARetryUntilTheUpdatePrompt() {
        // Starts offline so that the first notice is the disconnect one. Each later retry fixes
        // one cause and sets up the next, ending with information values under which the chain
        // stops at the update prompt.
        setOnline(false);
        launchGranted();
        Dialog retry = waitForNotice(activity.getString(R.string.dlg_server_disconnect));
        setOnline(true);
        server.setFailing("ntp/time", true);
        click(retry, R.id.dlg_submit_button);
        retry = waitForNotice("Can't get NTP!");
        server.setFailing("ntp/time", false);
        // With these information values the retry fails with the link-failure notice.
        server.setInformation(400000, false, true);
        click(retry, R.id.dlg_submit_button);
        retry = waitForNotice(activity.getString(R.string.dlg_link_fail));
        server.setInformation(400002, true, true);
        click(retry, R.id.dlg_submit_button);

        // This prompt has an OK that opens the update page and a cancel labelled Close. Cancelling
        // dismisses the prompt, and the login form never shows.
        Dialog update = waitForNotice(UPDATE);
        assertEquals(activity.getString(R.string.dlg_close),
                ((TextView) update.findViewById(R.id.dlg_action_cancel_button)).getText().toString());
        click(update, R.id.dlg_action_ok_button);
        assertEquals(SdkServer.BASE + "pages/update.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click(update, R.id.dlg_action_cancel_button);
        assertFalse(update.isShowing());
        assertFalse(showing("LoginPhoneDlg"));
    }

    @Test
    public void requiredUpdateKeepsItsPromptAndOpensTheLink() {
        // With these values the update prompt has a single submit button. Submitting starts an
        // ACTION_VIEW intent for the update page and leaves the prompt showing, so login is never
        // reached.
        server.setInformation(400001, true, true);
        launchGranted();
        Dialog update = waitForNotice(UPDATE);
        click(update, R.id.dlg_submit_button);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SdkServer.BASE + "pages/update.html", view.getDataString());
        assertTrue(update.isShowing());
        assertFalse(showing("LoginPhoneDlg"));
    }

    @Test
    public void sessionRepliesLogOutAndUnreadableRepliesAreReported() {
        // One account serves all three starts; each forceNextReply replaces only the next verify
        // reply.
        String token = server.addAccount("player001", "password1", "", "default", null);
        // This reply goes straight to login, with one onLogout and the session key emptied.
        server.forceNextReply(VERIFY, "{\"code\":100,\"message\":\"Session ended\"}");
        startWithSession(token);
        waitForFragment("LoginPhoneDlg");
        assertEquals(1, hostLogouts());
        assertEquals("", AppConfig.getInstance().getSessionKey());

        // This reply shows its message first; login and the second onLogout come only after the
        // notice is dismissed.
        server.forceNextReply(VERIFY, "{\"code\":106,\"message\":\"Signed in on another device\"}");
        startWithSession(token);
        Dialog message = waitForNotice("Signed in on another device");
        assertFalse(showing("LoginPhoneDlg"));
        click(message, R.id.dlg_submit_button);
        waitForFragment("LoginPhoneDlg");
        assertEquals(2, hostLogouts());

        // A reply that is not JSON shows the invalid-data notice and then login. It is not
        // reported to the host as a logout, so the count stays at 2.
        server.forceNextReply(VERIFY, "<html>not json</html>");
        startWithSession(token);
        waitForNotice(activity.getString(R.string.dlg_invalid_data));
        waitForFragment("LoginPhoneDlg");
        assertEquals(2, hostLogouts());
    }

    /** (Re)starts the app with this session stored as the SDK stores it. */
    private void startWithSession(String token) {
        // Tears down any previous activity so that a fresh launch runs the full start-up; on the
        // first call controller may be null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Context app = RuntimeEnvironment.getApplication();
        // Encrypts the token with the app's secretkey_id string and stores it under "6", the same
        // key logout empties.
        app.getSharedPreferences("LaunchActivity", Context.MODE_PRIVATE).edit()
                .putString("6", SecurityUtils.encrypt(app.getString(R.string.secretkey_id), token)).commit();
        launchGranted();
    }

    private static long hostLogouts() {
        return ShadowLog.getLogsForTag("LaunchActivity").stream().filter(l -> l.msg.equals("onLogout")).count();
    }

    /**
     * Sets both mobile and Wi-Fi to connected or disconnected, marked available in either case, so
     * that only the connection state differs.
     */
    private static void setOnline(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }
}
