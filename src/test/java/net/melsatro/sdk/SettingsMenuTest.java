/*
 * Drives the floating button's settings menu from end to end. Each test restores a stored session,
 * taps the button to open MenuSettingsDlg and clicks a row. It then checks the dialog that
 * follows, the request the server recorded, and what the SDK stored or logged. The token from
 * startAtMenu is kept in a field so that later asserts can match it against the access_token the
 * server received. Several tests pass a close button to closeBeforeReply along with the row or
 * confirm button, then check what state remains once the flow ends.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.dialog.AccountInfoDialog;
import net.melsatro.sdk.floating.FloatingButton;
import net.melsatro.sdk.info.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;
import vn.sdk.lib.SecurityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the settings menu's rows against the stand-in server. */
public class SettingsMenuTest extends SdkTestBase {
    /**
     * Set by startAtMenu to the session token launchWithSession returned; later requests must
     * carry it as access_token.
     */
    private String token;

    /** Starts with a session stored as the app stores it (the token check logs in), then taps the button. */
    private Dialog startAtMenu(String type) {
        token = launchWithSession(type);
        return tapButton();
    }

    /**
     * Waits up to 10 s for the button's container to be attached, since a touch on a detached view
     * reaches nothing. It then sends a down and an up at one point and one time, which reads as a
     * tap, and returns the menu dialog once its fragment shows.
     */
    private Dialog tapButton() {
        waitFor(() -> FloatingButton.container.getParent() != null, 10000);
        long t = SystemClock.uptimeMillis();
        FloatingButton.container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 240, 0));
        FloatingButton.container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 240, 0));
        return waitForFragment("MenuSettingsDlg");
    }

    /**
     * Keeps the last matching request through reduce((a, b) -> b), so two calls to
     * user/change_password/ yield the second. Returns null when the route was never hit, which the
     * tests use to prove that the form's checks stopped a request.
     */
    private SdkServer.Recorded route(String route) {
        return server.requests().stream().filter(r -> r.route.equals(route)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * The id must name a TextView (an EditText also qualifies) inside d, or the cast or getText
     * fails.
     */
    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Types values[i] into ids[i] only for the length of ids, so a case row whose extra last entry
     * is the expected message key can be passed whole.
     */
    private void fill(Dialog d, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            type(d, ids[i], values[i]);
        }
    }

    @Test
    public void accountInfoShowsTheServersAccountOrItsMessage() {
        // The current Wi-Fi and mobile infos are saved so they can be put back after the offline
        // check.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        android.net.NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        Dialog menu = startAtMenu("default");
        // With both networks removed, the account row must raise the disconnect notice; the notice
        // is dismissed and both networks are restored before the row is tried again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        click(menu, R.id.menu_settings_rl_account_info);
        click(waitForNotice(activity.getString(R.string.dlg_server_disconnect)), R.id.dlg_submit_button);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        click(tapButton(), R.id.menu_settings_rl_account_info);
        Dialog info = waitForFragment("MenuAccountInfoDlg");
        // The info dialog fills in after the reply, so the username is polled for up to 10 s
        // before the other fields are read.
        waitFor(() -> text(info, R.id.menu_account_info_tv_username).equals("player0001"), 10000);
        assertEquals("p1@mail.com", text(info, R.id.menu_account_info_tv_email));
        assertFalse(text(info, R.id.menu_account_info_tv_id).isEmpty());
        assertEquals(token, route("user/get_info/").q.get("access_token"));
        click(info, R.id.menu_account_info_iv_back);

        // forceNextCode makes the next reply fail with this code and message. The message comes up
        // in a notice while MenuAccountInfoDlg is still there behind it, which is why that dialog
        // is then closed with its own close button.
        server.forceNextCode(500021, "Account info is not available");
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_rl_account_info);
        click(waitForNotice("Account info is not available"), R.id.dlg_submit_button);
        click(fragment("MenuAccountInfoDlg").getDialog(), R.id.menu_account_info_iv_close);

        // Same forced failure, but the info dialog is closed before the reply arrives, and it must
        // not be showing once the flow ends.
        server.forceNextCode(500021, "Account info is not available");
        closeBeforeReply(tapButton(), R.id.menu_settings_rl_account_info, "MenuAccountInfoDlg", R.id.menu_account_info_iv_close);
        assertFalse(showing("MenuAccountInfoDlg"));
    }

    @Test
    public void accountTypeDecidesWhichRowsAct() {
        // For a "device" account the account row reads as activation and the attention icon shows.
        // Change password does nothing and leaves the menu open.
        Dialog menu = startAtMenu("device");
        assertEquals(activity.getString(R.string.menu_settings_activate_account), text(menu, R.id.menu_settings_tv_account_info));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_settings_iv_attention).getVisibility());
        click(menu, R.id.menu_settings_rl_change_pass);
        assertFalse(showing("MenuChangePassDlg"));
        assertTrue(menu.isShowing());

        // For this type the account row opens a fragment under the same tag MenuAccountInfoDlg but
        // of another class than AccountInfoDialog.
        click(menu, R.id.menu_settings_rl_account_info);
        Dialog act = waitForFragment("MenuAccountInfoDlg");
        assertFalse(fragment("MenuAccountInfoDlg") instanceof AccountInfoDialog);
        int[] fields = {R.id.menu_activate_account_et_username, R.id.menu_activate_account_et_password,
                R.id.menu_activate_account_et_repassword, R.id.menu_activate_account_et_email};
        // Each row holds username, password, repeat, email, then the name of the string resource
        // the rejection notice must show. In order they cover an empty email, a 5-character
        // password, a 5-character username, passwords that differ, and an email with no dot after
        // the @.
        String[][] cases = {{"newplayer1", "password3", "password3", "", "dlg_empty_data"},
                {"newplayer1", "pass3", "pass3", "n@mail.com", "dlg_password_length"},
                {"newpl", "password3", "password3", "n@mail.com", "dlg_username_length"},
                {"newplayer1", "password3", "password4", "n@mail.com", "dlg_password_not_match"},
                {"newplayer1", "password3", "password3", "n@mail", "dlg_invalid_email"}};
        for (String[] c : cases) {
            fill(act, fields, c);
            click(act, R.id.menu_activate_account_btn_confirm);
            // The expected text is looked up by resource name at run time, so the notice must
            // match the app's current string.
            waitForNotice(activity.getString(activity.getResources().getIdentifier(c[4], "string", activity.getPackageName())));
        }
        // None of the rejected inputs may have reached the server.
        assertEquals(null, route("user/mapping_account/"));
        // The first valid submit gets a forced refusal and its form is closed before that reply.
        // The form is then reopened through the button and submitted again, and this time
        // activation succeeds.
        server.forceNextCode(500061, "Activation refused");
        fill(act, fields, "newplayer1", "password3", "password3", "n@mail.com");
        closeBeforeReply(act, R.id.menu_activate_account_btn_confirm, "MenuAccountInfoDlg", R.id.menu_activate_account_iv_close);
        click(tapButton(), R.id.menu_settings_rl_account_info);
        act = waitForFragment("MenuAccountInfoDlg");
        fill(act, fields, "newplayer1", "password3", "password3", "n@mail.com");
        click(act, R.id.menu_activate_account_btn_confirm);
        click(waitForNotice("Account activated"), R.id.dlg_submit_button);
        // The activation request carries the MD5 of the password; route returns the latest,
        // successful call.
        assertEquals(SecurityUtils.getMD5("password3"), route("user/mapping_account/").q.get("password"));
        // After activation the value stored under "12" equals AppConfig.defaultType. The host has
        // logged onLogin twice: once at start and once after activation.
        assertEquals(AppConfig.defaultType, PrefUtils.getDecryptedString("12"));
        assertEquals(2, ShadowLog.getLogsForTag("LaunchActivity").stream().filter(l -> l.msg.startsWith("onLogin")).count());

        // activated: an account like any other
        menu = tapButton();
        // Once activated, change password opens its form and the account row opens
        // AccountInfoDialog, as for a default account.
        click(menu, R.id.menu_settings_rl_change_pass);
        click(waitForFragment("MenuChangePassDlg"), R.id.menu_change_pass_iv_back);
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_rl_account_info);
        waitFor(() -> showing("MenuAccountInfoDlg") && fragment("MenuAccountInfoDlg") instanceof AccountInfoDialog, 10000);
    }

    @Test
    public void changePasswordChecksThenAsksTheServer() {
        click(startAtMenu("default"), R.id.menu_settings_rl_change_pass);
        Dialog form = waitForFragment("MenuChangePassDlg");
        int[] fields = {R.id.menu_change_pass_et_old_pass, R.id.menu_change_pass_et_new_pass, R.id.menu_change_pass_et_repeat_new_pass};
        // Rows are old, new and repeat, then the expected string resource name; they cover an
        // empty field, a 5-character new password, and a repeat that differs.
        String[][] cases = {{"password1", "", "password2", "dlg_empty_data"}, {"password1", "pass2", "pass2", "dlg_password_length"},
                {"password1", "password2", "password3", "dlg_password_not_match"}};
        for (String[] c : cases) {
            fill(form, fields, c);
            click(form, R.id.menu_change_pass_btn_change);
            waitForNotice(activity.getString(activity.getResources().getIdentifier(c[3], "string", activity.getPackageName())));
        }
        // So far only the form's own checks have run; no change request has gone out.
        assertEquals(null, route("user/change_password/"));
        // A wrong old password gets past the form's checks and ends in this notice.
        fill(form, fields, "wrongpass", "password2", "password2");
        click(form, R.id.menu_change_pass_btn_change);
        waitForNotice("The old password is wrong");
        fill(form, fields, "password1", "password2", "password2");
        click(form, R.id.menu_change_pass_btn_change);
        click(waitForNotice("Password changed"), R.id.dlg_submit_button);
        // Both passwords go out as MD5 hashes; route returns the latest call, which here is the
        // successful one.
        assertEquals(SecurityUtils.getMD5("password2"), route("user/change_password/").q.get("new_password"));
        assertEquals(SecurityUtils.getMD5("password1"), route("user/change_password/").q.get("old_password"));

        // After the success notice the menu is back. The second change is sent but its form is
        // closed before the reply, and the request must still have gone out with the new hash.
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_rl_change_pass);
        form = waitForFragment("MenuChangePassDlg");
        fill(form, fields, "password2", "password3", "password3");
        closeBeforeReply(form, R.id.menu_change_pass_btn_change, "MenuChangePassDlg", R.id.menu_change_pass_iv_close);
        assertEquals(SecurityUtils.getMD5("password3"), route("user/change_password/").q.get("new_password"));
        assertFalse(showing("MenuChangePassDlg"));
    }

    @Test
    public void pageRowsOpenTheirLinks() {
        // Policy opens the full-screen web dialog, while event list and contact use WebViewDlg.
        // Each URL is checked only up to the '?', because a query string follows the page path
        // under SdkServer.BASE.
        click(startAtMenu("default"), R.id.menu_settings_rl_policy);
        assertTrue(fragment("WebViewFullScreenDlg").getArguments().getString("WV_URL").startsWith(SdkServer.BASE + "pages/policy.html?"));
        click(waitForFragment("WebViewFullScreenDlg"), R.id.webview_iv_close);
        Dialog menu = waitForFragment("MenuSettingsDlg");
        click(menu, R.id.menu_settings_rl_event_list);
        assertTrue(fragment("WebViewDlg").getArguments().getString("WV_URL").startsWith(SdkServer.BASE + "pages/event.html?"));
        click(waitForFragment("WebViewDlg"), R.id.webview_iv_close);
        // The menu is reached again through the button before the contact row is clicked.
        click(tapButton(), R.id.menu_settings_tv_contact_us);
        assertTrue(fragment("WebViewDlg").getArguments().getString("WV_URL").startsWith(SdkServer.BASE + "pages/support.html?"));
    }

    @Test
    public void logoutClearsTheKeysAndShowsTheLoginForm() {
        // Logout must send the session token, empty the session key and the value under "6", and
        // close the menu. It must also show the phone login form and log onLogout.
        click(startAtMenu("default"), R.id.menu_settings_rl_logout);
        waitForFragment("LoginPhoneDlg");
        assertEquals(token, route("user/logout/").q.get("access_token"));
        assertEquals("", AppConfig.getInstance().getSessionKey());
        assertEquals("", PrefUtils.getDecryptedString("6"));
        assertFalse(showing("MenuSettingsDlg"));
        assertTrue(ShadowLog.getLogsForTag("LaunchActivity").stream().anyMatch(l -> l.msg.equals("onLogout")));
    }

    @Test
    public void logoutEndsWhenTheMenuIsClosedBeforeTheReply() {
        // Closing the menu while the logout request is out still completes the logout: the login
        // form shows, the value under "6" is empty, and onLogout is logged.
        closeBeforeReply(startAtMenu("default"), R.id.menu_settings_rl_logout, "MenuSettingsDlg", R.id.menu_settings_iv_close);
        assertTrue(showing("LoginPhoneDlg"));
        assertEquals("", PrefUtils.getDecryptedString("6"));
        assertTrue(ShadowLog.getLogsForTag("LaunchActivity").stream().anyMatch(l -> l.msg.equals("onLogout")));
    }
}
