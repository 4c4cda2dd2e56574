/*
 * Robolectric tests that log in through the phone login dialog against the recording test server,
 * then check the host's log lines, the requests sent and the stored prefs. Helpers read the
 * server's recorded requests by route or prefix. Every step waits with a timeout because the SDK
 * answers asynchronously.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.info.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 15: what follows every login, and the game's own login() and logout(). */
public class AfterLoginTest extends SdkTestBase {

    /**
     * Matches LaunchActivity's log text exactly, tag included.
     */
    private boolean hostLog(String msg) {
        return ShadowLog.getLogsForTag("LaunchActivity").stream().anyMatch(l -> l.msg.equals(msg));
    }

    private boolean requested(String route) {
        return server.requests().stream().anyMatch(r -> r.route.equals(route));
    }

    /** The decrypted payload of the first request to route. */
    private Map<String, String> q(String route) {
        // Throws NoSuchElementException, which fails the test, when the route was never requested.
        return server.requests().stream().filter(r -> r.route.equals(route)).findFirst().get().q;
    }

    /** How many update_device_info replies the device check has handled (its last step). */
    private long deviceInfoAnswers() {
        return ShadowLog.getLogsForTag("ModelMD").stream().filter(l -> l.msg.startsWith("updateSd result")).count();
    }

    /** Logs in with account and password from the showing login dialog. */
    private void confirm(Dialog login) {
        type(login, R.id.login_phone_et_username, "player0001");
        type(login, R.id.login_phone_et_password, "secret123");
        click(login, R.id.login_phone_btn_confirm);
        // Done once the dialog is gone and a request with prefix "ck" has been recorded.
        waitFor(() -> !showing("LoginPhoneDlg") && server.requests().stream().anyMatch(r -> r.prefix.equals("ck")), 10000);
    }

    private Dialog launchAccepted() {
        server.addAccount("player0001", "secret123", "p@x.vn", "default", null);
        Dialog login = launchToLogin();
        // Ticks the login dialog's check box once, so confirm only has to type and submit.
        click(login, R.id.login_phone_iv_check_box);
        return login;
    }

    @Test
    public void everyLoginTellsTheHostChecksTheDeviceAndTheSession() {
        Dialog login = launchAccepted();
        // Prefs "4", "1" and "2" are set before login. The test then expects an update_channel
        // request with "order-1" as referrer, and both "4" and "2" removed afterwards.
        PrefUtils.putBoolean("4", true);
        PrefUtils.putEncryptedString("1", "channel-a");
        PrefUtils.putEncryptedString("2", "order-1");
        confirm(login);
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Waits for one update_device_info reply to be handled and for pref "4" to be cleared, the
        // two ends of the work after login.
        waitFor(() -> deviceInfoAnswers() == 1 && !prefs.contains("4"), 10000);
        String token = AppConfig.getInstance().getSessionKey();
        assertTrue(hostLog("onLogin " + token));
        // The token the host received equals the access_token on the "ck" request, so both belong
        // to the same session.
        assertEquals(token, server.requests().stream().filter(r -> r.prefix.equals("ck")).findFirst().get().query.get("access_token"));
        assertFalse(q("user/update_device_info/").get("sd").equals("empty"));
        assertEquals(token, q("user/update_channel/").get("access_token"));
        assertEquals("order-1", q("user/update_channel/").get("referrer"));
        assertFalse(prefs.contains("2"));
    }

    @Test
    public void deviceCheckTwoLogsOutAfterItsMessageAndOneEndsTheProcess() {
        server.setDeviceCheckCode("2");
        confirm(launchAccepted());
        String token = AppConfig.getInstance().getSessionKey();
        // Code "2" shows a notice. Only after it is confirmed does the SDK send the old token to
        // user/logout/, clear the session and reopen the login dialog, and the process keeps
        // running.
        click(waitForNotice("This account is locked on this device"), R.id.dlg_submit_button);
        waitFor(() -> showing("LoginPhoneDlg") && hostLog("onLogout"), 10000);
        assertEquals(token, q("user/logout/").get("access_token"));
        assertTrue(AppConfig.getInstance().getSessionKey().isEmpty());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        server.setDeviceCheckCode("1");
        confirm(fragment("LoginPhoneDlg").getDialog());
        // Code "1" ends the process instead, and no update_device_info request is sent.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 10000);
        assertFalse(requested("user/update_device_info/"));
    }

    @Test
    public void gameLoginAndLogout() {
        confirm(launchAccepted());
        String first = AppConfig.getInstance().getSessionKey();
        waitFor(() -> deviceInfoAnswers() == 1, 10000);
        // pref "4" unset: no session-expiry check
        assertFalse(requested("user/update_channel/"));
        // login() drops the session and pref "6" and reopens the dialog without sending a
        // user/logout/ request.
        PlayOneSDK.getInstance().login();
        waitFor(() -> showing("LoginPhoneDlg"), 10000);
        assertTrue(AppConfig.getInstance().getSessionKey().isEmpty());
        assertEquals("", PrefUtils.getDecryptedString("6"));
        assertFalse(requested("user/logout/"));

        confirm(fragment("LoginPhoneDlg").getDialog());
        waitFor(() -> deviceInfoAnswers() == 2, 10000);
        String second = AppConfig.getInstance().getSessionKey();
        assertTrue(!second.equals(first) && hostLog("onLogin " + second));
        // Unlike login(), logout() sends the current token to user/logout/ and tells the host.
        PlayOneSDK.getInstance().logout();
        waitFor(() -> showing("LoginPhoneDlg") && hostLog("onLogout"), 10000);
        assertEquals(second, q("user/logout/").get("access_token"));
        assertTrue(AppConfig.getInstance().getSessionKey().isEmpty());
        assertEquals("", PrefUtils.getDecryptedString("6"));
    }
}
