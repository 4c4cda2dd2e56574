/*
 * Drives the phone login dialog through the shared launch helpers. Each test launches the host
 * activity and waits for the dialog tagged LoginPhoneDlg. It then taps and types into the dialog's
 * views and checks three things: what the server recorded, what the host logged, and what
 * AppConfig and the activity preferences hold. Every way in is gated by the policy check box, so
 * most tests begin from loginAccepted. Facebook and Google sign-ins are completed by answerSignIn,
 * which hands a result back to the activity the way Android does. Logged-in checks wait for the
 * device update reply, so no request runs on into the next test.
 */
package net.melsatro.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.DeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 7, 8, 9, 11: the phone login dialog's ways in. */
public class LoginDialogTest extends SdkTestBase {

    private boolean hostLoggedIn() {
        // The session key is read when this is called, so the match is against the session
        // AppConfig holds now, not the one current when the line was logged.
        return ShadowLog.getLogsForTag("LaunchActivity").stream().anyMatch(l -> l.msg.equals("onLogin " + AppConfig.getInstance().getSessionKey()));
    }

    /** The decrypted payload of the first request to route. */
    private Map<String, String> q(String route) {
        // Only the first request on the route counts. get() throws when the route was never
        // called, which fails the test rather than returning null.
        return server.requests().stream().filter(r -> r.route.equals(route)).findFirst().get().q;
    }

    private int policyPref() {
        // Reads key "9" from the activity's own preferences. The default -1 means no choice was
        // stored. The tests below see 1 after accepting and 0 after unticking.
        return activity.getPreferences(Context.MODE_PRIVATE).getInt("9", -1);
    }

    /** The login dialog with the policy accepted through its check box. */
    private Dialog loginAccepted() {
        Dialog login = launchToLogin();
        // Ticking the box stores acceptance, so later buttons go straight to their action instead
        // of showing the policy notice.
        click(login, R.id.login_phone_iv_check_box);
        return login;
    }

    private void assertLoggedIn(String type) {
        // The after-login device check ends with update_device_info's reply: wait for it, so nothing is left running.
        waitFor(() -> !showing("LoginPhoneDlg") && hostLoggedIn() && ShadowLog.getLogsForTag("ModelMD").stream()
                .anyMatch(l -> l.msg.startsWith("updateSd result")), 10000);
        assertEquals(type, AppConfig.getInstance().getServerKey());
        // Repeating the check after loadKeys covers the value loadKeys leaves, as well as the one
        // the login set.
        AppConfig.getInstance().loadKeys();
        assertEquals(type, AppConfig.getInstance().getServerKey());
        assertFalse(AppConfig.getInstance().getSessionKey().isEmpty());
    }

    /** Answers the sign-in screen the dialog started, as Android hands the result to the host. */
    private void answerSignIn(String action, int code, int resultCode, Intent data) {
        // Takes the next activity started for a result. If the dialog started none, this is null
        // and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(code, started.requestCode);
        // Delivers the result with the request code of the started intent, so the activity routes
        // it back to the sign-in that asked.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void accountAndPasswordLogIn() {
        // Creates the account with password "secret123" and type "default"; the type is what the
        // server key must equal after login.
        server.addAccount("player0001", "secret123", "p@x.vn", "default", null);
        Dialog login = loginAccepted();
        type(login, R.id.login_phone_et_username, "player0001");
        type(login, R.id.login_phone_et_password, "secret123");
        click(login, R.id.login_phone_btn_confirm);
        assertLoggedIn("default");
        // q is the request's decrypted payload, so this checks the typed name was sent as
        // "account".
        assertEquals("player0001", q("user/authorize/").get("account"));
    }

    @Test
    public void policyGateEmptyFieldsAndWrongPassword() {
        server.addAccount("player0001", "secret123", "p@x.vn", "default", null);
        Dialog login = launchToLogin();
        View icon = login.findViewById(R.id.login_phone_iv_item_check_box);
        // Without acceptance, each of these six entry points must stop at the policy notice;
        // cancelling it dismisses the notice without storing a choice.
        for (int id : new int[]{R.id.login_phone_btn_confirm, R.id.login_phone_btn_register, R.id.login_phone_tv_forget_pass,
                R.id.login_phone_btn_play_now, R.id.login_phone_iv_fb, R.id.login_phone_iv_gg}) {
            click(login, id);
            Dialog policy = waitForNotice(activity.getString(R.string.dlg_policy));
            click(policy, R.id.dlg_action_cancel_button);
        }
        // Neither login nor registration reached the server while the policy was unaccepted.
        assertFalse(server.requests().stream().anyMatch(r -> r.route.startsWith("user/authorize") || r.route.startsWith("user/register")));
        assertEquals(-1, policyPref());
        click(login, R.id.login_phone_btn_confirm);
        // Accepting through the notice shows the tick icon and stores 1, the same as ticking the
        // box.
        click(waitForNotice(activity.getString(R.string.dlg_policy)), R.id.dlg_action_ok_button);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1, policyPref());
        // The box toggles: one tap stores 0 and hides the icon, the next stores 1 again.
        click(login, R.id.login_phone_iv_check_box);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(0, policyPref());
        click(login, R.id.login_phone_iv_check_box);
        assertEquals(1, policyPref());
        // The choice outlives the app: a new start reads it back.
        controller.pause().stop().destroy();
        login = launchToLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_phone_iv_item_check_box).getVisibility());

        click(login, R.id.login_phone_btn_confirm);
        // With both fields empty, the empty-data notice appears and the dialog stays open.
        click(waitForNotice(activity.getString(R.string.dlg_empty_data)), R.id.dlg_submit_button);
        assertTrue(showing("LoginPhoneDlg"));
        type(login, R.id.login_phone_et_username, "player0001");
        type(login, R.id.login_phone_et_password, "wrong-pass");
        click(login, R.id.login_phone_btn_confirm);
        // The server's message for a bad password is shown, and no session is kept.
        click(waitForNotice("Wrong account or password"), R.id.dlg_submit_button);
        assertTrue(showing("LoginPhoneDlg"));
        assertTrue(AppConfig.getInstance().getSessionKey().isEmpty());
        // The confirm's request is still in flight when the dialog is closed; the reply must not
        // reopen it.
        closeBeforeReply(login, R.id.login_phone_btn_confirm, "LoginPhoneDlg", R.id.login_phone_iv_close);
        assertFalse(showing("LoginPhoneDlg"));
    }

    @Test
    public void playNowRegistersAGuest() {
        Dialog login = loginAccepted();
        // The play-now row is visible on this start, so its button can be tapped.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_phone_rl_play_now).getVisibility());
        // a reply without the account, then another code: each shows the server's message
        server.forceNextCode(500034, "No account came back");
        click(login, R.id.login_phone_btn_play_now);
        click(waitForNotice("No account came back"), R.id.dlg_submit_button);
        server.forceNextCode(500035, "Too many guests");
        click(login, R.id.login_phone_btn_play_now);
        click(waitForNotice("Too many guests"), R.id.dlg_submit_button);
        // A third failure is armed but its reply comes after the close, so nothing is shown for
        // it.
        server.forceNextCode(500035, "Too many guests");
        closeBeforeReply(login, R.id.login_phone_btn_play_now, "LoginPhoneDlg", R.id.login_phone_iv_close);
        // Asking the SDK to log in again reopens the login dialog. This time the request gets a
        // normal reply.
        PlayOneSDK.getInstance().login();
        login = waitForFragment("LoginPhoneDlg");
        click(login, R.id.login_phone_btn_play_now);
        // A guest login stores AppConfig.deviceType as its server key.
        assertLoggedIn(AppConfig.deviceType);
    }

    @Test
    public void facebookSignInAuthorizesWithItsToken() {
        Dialog login = loginAccepted();
        click(login, R.id.login_phone_iv_fb);
        // The action and request code must match the intent the dialog started, or answerSignIn
        // fails. The extras carry the token the SDK forwards.
        answerSignIn("stub.facebook.LOGIN", 64206, Activity.RESULT_OK,
                new Intent().putExtra("token", "fbtoken1").putExtra("id", "42").putExtra("name", "Fb Player"));
        assertLoggedIn("facebook");
        // The Facebook token reaches the server as fb_access_token in the authorize_facebook
        // payload.
        assertEquals("fbtoken1", q("user/authorize_facebook/").get("fb_access_token"));
    }

    @Test
    public void googleSignInAuthorizesWithItsToken() {
        Dialog login = loginAccepted();
        click(login, R.id.login_phone_iv_gg);
        // Google's reply carries an email and a token; only the token is checked in the request.
        answerSignIn("stub.google.SIGN_IN", 10000, Activity.RESULT_OK,
                new Intent().putExtra("email", "p@gmail.com").putExtra("token", "ggtoken1"));
        assertLoggedIn("google");
        assertEquals("ggtoken1", q("user/authorize_google/").get("gg_access_token"));
    }

    @Test
    public void cancelledSignInsLogNobodyIn() {
        Dialog login = loginAccepted();
        click(login, R.id.login_phone_iv_fb);
        // A cancelled result with an empty intent must end the sign-in without a request.
        answerSignIn("stub.facebook.LOGIN", 64206, Activity.RESULT_CANCELED, new Intent());
        click(login, R.id.login_phone_iv_gg);
        answerSignIn("stub.google.SIGN_IN", 10000, Activity.RESULT_CANCELED, new Intent());
        // Both cancels leave the dialog open, send no authorize request, and store no session.
        assertTrue(showing("LoginPhoneDlg"));
        assertFalse(server.requests().stream().anyMatch(r -> r.route.startsWith("user/authorize")));
        assertTrue(AppConfig.getInstance().getSessionKey().isEmpty());
    }

    @Test
    public void supportAccountShowsAndCopiesTheInfo() {
        Dialog login = loginAccepted();
        // This user name, confirmed with an empty password, opens an info dialog instead of
        // sending a login request (checked at the end).
        type(login, R.id.login_phone_et_username, "123456789101112");
        click(login, R.id.login_phone_btn_confirm);
        // The info box is not a tagged fragment, so it is taken as the latest dialog Robolectric
        // recorded.
        Dialog info = ShadowDialog.getLatestDialog();
        TextView content = info.findViewById(R.id.tv_content);
        String text = content.getText().toString();
        assertTrue(info.isShowing());
        assertNotNull(DeviceInfo.getInstance().getCachedDeviceId());
        // The device id comes first, on its own line, and must already be cached at this point.
        assertTrue(text, text.startsWith("Device id : " + DeviceInfo.getInstance().getCachedDeviceId() + "\n"));
        assertTrue(text, text.contains("Channel Config : empty") && text.contains("Language : vi")
                && text.contains("SDKVersion : " + activity.getString(R.string.sdk_ver)));
        // Tapping the text copies all of it, unchanged, to the clipboard.
        click(info, R.id.tv_content);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(server.requests().stream().anyMatch(r -> r.route.startsWith("user/authorize")));
    }
}
