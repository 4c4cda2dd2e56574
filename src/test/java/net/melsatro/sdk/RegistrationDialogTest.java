/*
 * Covers the registration form reached from the login dialog. openForm, fill and hostLoggedIn are
 * static and take the running SdkTestBase, so other tests can call them too. One test turns the
 * captcha off through a Resources shadow, then registers after first trying a name that is taken.
 * The other goes through the form's own checks, the limit kept under preference "13", the captcha
 * step, and the back and contact links. A successful registration raises that preference by one.
 * At 5 the form stops with the limit notice, while at 4 it goes on.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.info.AppConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegistrationDialogTest extends SdkTestBase {

    /** show_captcha reads false (the shipped value is true); every other resource as it is. */
    @Implements(Resources.class)
    public static class NoCaptchaResources extends ShadowResources {
        /**
         * The Resources object being shadowed; lookups go to it so that every other boolean keeps
         * its real value.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            TypedValue value = new TypedValue();
            // Resolves references to get the raw value; a boolean resource is true when data is
            // non-zero.
            real.getValue(id, value, true);
            // show_captcha always reads false here; any other id returns its real value.
            return id != R.bool.show_captcha && value.data != 0;
        }
    }

    /** From the start command's login dialog: accept the policy, press register, wait for the form. */
    static Dialog openForm(SdkTestBase t, Dialog login) {
        // The first tap meets the policy notice; accepting it lets the second tap open the form.
        t.click(login, R.id.login_phone_btn_register);
        t.click(t.waitForNotice(t.activity.getString(R.string.dlg_policy)), R.id.dlg_action_ok_button);
        t.click(login, R.id.login_phone_btn_register);
        return t.waitForFragment("LoginRegistrationDlg");
    }

    static void fill(SdkTestBase t, Dialog form, String user, String pass, String repass, String email) {
        t.type(form, R.id.login_registration_et_username, user);
        t.type(form, R.id.login_registration_et_password, pass);
        t.type(form, R.id.login_registration_et_repassword, repass);
        t.type(form, R.id.login_registration_et_email, email);
    }

    /** The host got onLogin with the session; waits out the login's device check so it ends inside this test. */
    static boolean hostLoggedIn(SdkTestBase t, String token) {
        // Waits for the device check's reply first, so it ends inside the test, before looking for
        // the host's onLogin line.
        t.waitFor(() -> ShadowLog.getLogsForTag("ModelMD").stream().anyMatch(l -> l.msg.startsWith("updateSd result")), 10000);
        return ShadowLog.getLogsForTag("LaunchActivity").stream().anyMatch(l -> l.msg.equals("onLogin " + token));
    }

    @Test
    @Config(shadows = NoCaptchaResources.class)
    public void registrationWithoutCaptchaLogsIn() {
        server.addAccount("taken0001", "secret123", "t@x.vn", "default", null);
        Dialog form = openForm(this, launchToLogin());
        fill(this, form, "taken0001", "secret123", "secret123", "p@x.vn");
        // Closing the form before the reply sends the user back to the login dialog, which opens
        // the form again below.
        closeBeforeReply(form, R.id.login_registration_btn_confirm, "LoginRegistrationDlg", R.id.login_registration_iv_back);
        click(waitForFragment("LoginPhoneDlg"), R.id.login_phone_btn_register);
        form = waitForFragment("LoginRegistrationDlg");
        // Set to 2 so the next line can show a failed registration leaves it unchanged.
        PrefUtils.putInt("13", 2);
        fill(this, form, "taken0001", "secret123", "secret123", "p@x.vn");
        click(form, R.id.login_registration_btn_confirm);
        // The server's duplicate-name message is matched by part of its text; the form stays open.
        click(waitForNotice("already exists"), R.id.dlg_submit_button);
        assertTrue(showing("LoginRegistrationDlg"));
        assertEquals(2, PrefUtils.getInt("13"));

        // Only the name changes; the password, repeat and email typed earlier are sent again.
        type(form, R.id.login_registration_et_username, "player0001");
        click(form, R.id.login_registration_btn_confirm);
        waitFor(() -> !showing("LoginRegistrationDlg"), 10000);
        // reduce keeps the last register request, since the earlier ones were for the taken name.
        SdkServer.Recorded reg = server.requests().stream().filter(r -> r.route.equals("user/register/"))
                .reduce((a, b) -> b).get();
        assertEquals("player0001", reg.q.get("account"));
        // The password is sent as its MD5, not as typed.
        assertEquals(vn.sdk.lib.SecurityUtils.getMD5("secret123"), reg.q.get("password"));
        assertEquals("p@x.vn", reg.q.get("email"));
        // A successful registration raised the count from 2 to 3.
        assertEquals(3, PrefUtils.getInt("13"));
        // The new account name is kept under "7".
        assertEquals("player0001", PrefUtils.getDecryptedString("7"));
        assertEquals("default", AppConfig.getInstance().getServerKey());
        assertTrue(hostLoggedIn(this, AppConfig.getInstance().getSessionKey()));
        assertNull(fragment("CaptchaDlg"));
    }

    @Test
    public void formChecksAndLimit() {
        Dialog form = openForm(this, launchToLogin());
        // Each row holds the user, password, repeat, email and the string resource name of the
        // expected notice. "secret1" and "player1" are 7 characters, against 9 and 10 in the
        // passing rows, and "player01" with 8 passes the name check so the mismatch is what fails.
        String[][] cases = {
                {"player0001", "secret123", "secret123", "", "dlg_empty_data"},
                {"player0001", "secret1", "secret1", "p@x.vn", "dlg_password_length"},
                {"player01", "secret123", "secret124", "p@x.vn", "dlg_password_not_match"},
                {"player1", "secret123", "secret123", "p@x.vn", "dlg_username_length"},
                {"player0001", "secret123", "secret123", "p@x", "dlg_invalid_email"},
        };
        for (String[] c : cases) {
            fill(this, form, c[0], c[1], c[2], c[3]);
            click(form, R.id.login_registration_btn_confirm);
            // getIdentifier turns the resource name in the row into its id, so the notice text
            // follows the app's strings.
            String message = activity.getString(activity.getResources().getIdentifier(c[4], "string", activity.getPackageName()));
            click(waitForNotice(message), R.id.dlg_submit_button);
            assertTrue(c[4], showing("LoginRegistrationDlg"));
        }
        // Checks done inside the form never touch the count, so it stays unset at -1.
        assertEquals(-1, PrefUtils.getInt("13"));

        // An email with dots, an underscore, a hyphen and capitals must pass the form's check.
        fill(this, form, "player0001", "secret123", "secret123", "p.q_r@mail.my-host.VN");
        PrefUtils.putInt("13", 5);
        click(form, R.id.login_registration_btn_confirm);
        // At 5 the limit notice shows and the form stays.
        click(waitForNotice(activity.getString(R.string.limit_register_description)), R.id.dlg_submit_button);
        assertTrue(showing("LoginRegistrationDlg"));
        PrefUtils.putInt("13", 4);
        click(form, R.id.login_registration_btn_confirm);
        // At 4 the captcha opens in place of the form, and no register request has been sent yet.
        waitForFragment("CaptchaDlg");
        assertFalse(showing("LoginRegistrationDlg"));
        assertTrue(server.requests().stream().noneMatch(r -> r.route.equals("user/register/")));

        // Going back from the captcha restores the form with what was typed.
        click(fragment("CaptchaDlg").getDialog(), R.id.captcha_iv_back);
        form = waitForFragment("LoginRegistrationDlg");
        assertEquals("p.q_r@mail.my-host.VN", ((TextView) form.findViewById(R.id.login_registration_et_email)).getText().toString());
        click(form, R.id.login_registration_iv_back);
        click(waitForFragment("LoginPhoneDlg"), R.id.login_phone_btn_register);
        // Contact us from the form opens the web view dialog and closes the form.
        click(waitForFragment("LoginRegistrationDlg"), R.id.login_registration_tv_contact_us);
        waitForFragment("WebViewDlg");
        assertFalse(showing("LoginRegistrationDlg"));
    }
}
