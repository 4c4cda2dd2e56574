/*
 * Robolectric tests of the captcha step between the registration form and the register request. A
 * right answer registers, and reload or a wrong answer swaps the captcha. A server refusal returns
 * to the form, and close or contact-us leave the dialog. The shown helper reads the dialog's
 * captcha by reflection so the tests can type its answer.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.ui.captcha.Captcha;

import org.junit.Test;

import java.lang.reflect.Field;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CaptchaDialogTest extends SdkTestBase {

    /** The captcha the dialog holds, whose image it shows. */
    private Captcha shown(Dialog captchaDialog) throws Exception {
        // Reads the private field "captcha", so renaming that field in the dialog breaks every
        // test here.
        Field f = fragment("CaptchaDlg").getClass().getDeclaredField("captcha");
        f.setAccessible(true);
        Captcha c = (Captcha) f.get(fragment("CaptchaDlg"));
        ImageView image = captchaDialog.findViewById(R.id.captcha_iv_question);
        // Also checks that the image view shows this captcha's own bitmap, not an earlier one.
        assertSame(c.getBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        return c;
    }

    private Dialog toCaptcha(String user) {
        Dialog form = RegistrationDialogTest.openForm(this, launchToLogin());
        RegistrationDialogTest.fill(this, form, user, "secret123", "secret123", "p@x.vn");
        click(form, R.id.login_registration_btn_confirm);
        return waitForFragment("CaptchaDlg");
    }

    @Test
    public void rightAnswerRegisters() throws Exception {
        Dialog captcha = toCaptcha("player0001");
        // Pref "13" starts at 2 here and must read 3 after a successful registration.
        PrefUtils.putInt("13", 2);
        type(captcha, R.id.captcha_et_answer, shown(captcha).getAnswer());
        click(captcha, R.id.captcha_btn_submit);
        waitFor(() -> !showing("CaptchaDlg"), 10000);
        assertEquals("player0001",
                server.requests().stream().filter(r -> r.route.equals("user/register/")).findFirst().get().q.get("account"));
        assertEquals(3, PrefUtils.getInt("13"));
        // The new account name is stored under pref "7".
        assertEquals("player0001", PrefUtils.getDecryptedString("7"));
        assertTrue(RegistrationDialogTest.hostLoggedIn(this, AppConfig.getInstance().getSessionKey()));
    }

    @Test
    public void reloadWrongAnswerRefusalAndClose() throws Exception {
        server.addAccount("taken0001", "secret123", "t@x.vn", "default", null);
        Dialog captcha = toCaptcha("taken0001");
        Captcha first = shown(captcha);
        type(captcha, R.id.captcha_et_answer, "1");
        click(captcha, R.id.captcha_btn_reload);
        Captcha reloaded = shown(captcha);
        // Reload replaces the captcha object and empties the answer already typed.
        assertNotSame(first, reloaded);
        assertEquals("", ((TextView) captcha.findViewById(R.id.captcha_et_answer)).getText().toString());

        // Appending a digit makes a wrong answer, for example "42" becomes "420".
        type(captcha, R.id.captcha_et_answer, reloaded.getAnswer() + "0");
        click(captcha, R.id.captcha_btn_submit);
        click(waitForNotice(activity.getString(R.string.captcha_check_error)), R.id.dlg_submit_button);
        // The refused answer brings a new captcha, and no register request is sent.
        assertNotSame(reloaded, shown(captcha));
        assertTrue(server.requests().stream().noneMatch(r -> r.route.equals("user/register/")));

        type(captcha, R.id.captcha_et_answer, shown(captcha).getAnswer());
        click(captcha, R.id.captcha_btn_submit);
        // A right answer for a taken name is refused by the server with an "already exists"
        // notice.
        click(waitForNotice("already exists"), R.id.dlg_submit_button);
        // The form comes back with the typed name and password kept, and pref "13" reads 0.
        Dialog form = waitForFragment("LoginRegistrationDlg");
        assertFalse(showing("CaptchaDlg"));
        assertEquals("taken0001", ((TextView) form.findViewById(R.id.login_registration_et_username)).getText().toString());
        assertEquals("secret123", ((TextView) form.findViewById(R.id.login_registration_et_repassword)).getText().toString());
        assertEquals(0, PrefUtils.getInt("13"));

        click(form, R.id.login_registration_btn_confirm);
        // Closing the captcha goes back to the login dialog, not to the form.
        click(waitForFragment("CaptchaDlg"), R.id.captcha_iv_close);
        waitForFragment("LoginPhoneDlg");
        assertFalse(showing("CaptchaDlg"));

        click(fragment("LoginPhoneDlg").getDialog(), R.id.login_phone_btn_register);
        form = waitForFragment("LoginRegistrationDlg");
        RegistrationDialogTest.fill(this, form, "taken0001", "secret123", "secret123", "p@x.vn");
        click(form, R.id.login_registration_btn_confirm);
        captcha = waitForFragment("CaptchaDlg");
        type(captcha, R.id.captcha_et_answer, shown(captcha).getAnswer());
        // closeBeforeReply submits and then taps close before the reply comes, after which the
        // login dialog must show.
        closeBeforeReply(captcha, R.id.captcha_btn_submit, "CaptchaDlg", R.id.captcha_iv_close);

        click(waitForFragment("LoginPhoneDlg"), R.id.login_phone_btn_register);
        form = waitForFragment("LoginRegistrationDlg");
        RegistrationDialogTest.fill(this, form, "player0002", "secret123", "secret123", "p@x.vn");
        click(form, R.id.login_registration_btn_confirm);
        click(waitForFragment("CaptchaDlg"), R.id.login_registration_tv_contact_us);
        // Contact us opens WebViewDlg on the server's support page.
        assertTrue(fragment("WebViewDlg").getArguments().getString("WV_URL").startsWith(SdkServer.BASE + "pages/support.html?"));
    }
}
