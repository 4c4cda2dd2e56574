/*
 * Opens the payment dialog from a stored session and checks four things: the list of items with
 * their icons, in-app purchase through MeBillingActivity, the verify_google request, and
 * pay-by-link. Pay-by-link opens either the system browser or an in-game web view.
 * openPaymentLoggedIn does the setup, and row and clickRow populate the ListView so rows exist
 * before they are read or clicked. assertSignedLink checks a link's q, otp and token against the
 * app's key resource and the current session. A separate test parses ActionItem JSON directly to
 * pin which class its options become for each action.
 */
package net.melsatro.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.me.billing.MeBillingActivity;

import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.dialog.PaymentDialog;
import net.melsatro.sdk.floating.FloatingButton;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.model.ActionItem;
import net.melsatro.sdk.model.BrowserLink;
import net.melsatro.sdk.model.InAppItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import vn.sdk.lib.SecurityUtils;
import vn.sdk.lib.TOTPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 and 17: the payment list, in-app purchase with receipt verification, pay-by-link. */
public class PaymentTest extends SdkTestBase {

    @Test
    public void openPaymentListsRowsWithIconsAndCloseShowsFloatingButton() {
        Dialog payment = openPaymentLoggedIn();
        assertEquals("Payment", ((TextView) payment.findViewById(R.id.payment_tv_title)).getText().toString());
        ListView list = payment.findViewById(R.id.payment_lv_content);
        // The server's list has three rows. Row 0 buys in-app, row 1 opens the browser and row 2
        // opens the in-game web view, as the tests below use them.
        assertEquals(3, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("100 gems", ((TextView) row.findViewById(R.id.payment_item_tv_title)).getText().toString());
        assertEquals("22,000 VND", ((TextView) row.findViewById(R.id.payment_item_tv_price)).getText().toString());
        ImageView icon = row.findViewById(R.id.payment_item_iv_icon);
        // The icon loads in the background, so the test polls until a bitmap is set rather than
        // reading it at once.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // While payment is open, the floating button's container has no parent; closing the dialog
        // attaches it again.
        assertNull(FloatingButton.container.getParent());

        click(payment, R.id.payment_iv_close);
        assertFalse(payment.isShowing());
        assertNotNull(FloatingButton.container.getParent());

        // Another code opens nothing: the next (serial) request's list is the only dialog.
        server.forceNextCode(500043, "No payment");
        // The first call gets the forced code and opens nothing; the second gets a normal reply
        // and opens the list.
        PlayOneSDK.getInstance().openPayment();
        PlayOneSDK.getInstance().openPayment();
        payment = waitForFragment("PaymentDlg");
        // Only one PaymentDialog fragment may exist after the two calls.
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof PaymentDialog).count());
        // Contact us swaps the payment dialog for the web view dialog.
        click(payment, R.id.payment_tv_contact_us);
        assertFalse(payment.isShowing());
        assertTrue(showing("WebViewDlg"));
    }

    @Test
    public void payInappConfirmsOpensBillingUnpaidAndVerifiesTheReceiptOncePaid() throws Exception {
        Dialog payment = openPaymentLoggedIn();
        clickRow(payment, 0);
        // Row 0 first asks for confirmation, naming the item and the logged-in account.
        Dialog confirm = waitForNotice("Buy 100 gems for account player0001");
        click(confirm, R.id.dlg_action_ok_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeBillingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gem_100", intent.getStringExtra("item_id"));
        assertEquals(activity.getString(R.string.google_inapp_public_key), intent.getStringExtra("google_inapp_public_key"));
        // Kept so it can be matched against the verify request later.
        String tx = intent.getStringExtra("transaction_id");

        // setup runs the billing activity through onResume. It finishes at once, and nothing is
        // verified while the item is unpaid.
        Activity billing = Robolectric.buildActivity(MeBillingActivity.class, intent).setup().get();
        assertTrue(billing.isFinishing());
        assertFalse(server.requests().stream().anyMatch(r -> r.route.equals("v1.0/verify_google/")));

        // Once the purchase completes, the SDK sends verify_google. Its "verify_google >>> " log
        // line marks the reply, so the test waits on it.
        MeBillingActivity.completePurchase(billing);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("verify_google >>> ")), 10000);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("verify_google >>> 1") && l.msg.contains("500041")));
        Map<String, String> q = server.requests().stream().filter(r -> r.route.equals("v1.0/verify_google/")).findFirst().get().q;
        // The verify request carries the same transaction id that billing was started with.
        assertEquals(tx, q.get("transaction_id"));
    }

    @Test
    public void payWapOpensSignedLinkInBrowserOrSquareWebView() {
        Dialog payment = openPaymentLoggedIn();
        clickRow(payment, 1);
        // A browser link closes the dialog and brings the floating button back before starting
        // ACTION_VIEW.
        assertFalse(payment.isShowing());
        assertNotNull(FloatingButton.container.getParent());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertSignedLink("/pages/pay.html", view.getData());

        PlayOneSDK.getInstance().openPayment();
        payment = waitForFragment("PaymentDlg");
        // Row 2 opens the square web view instead, titled after the row and loading a signed link.
        clickRow(payment, 2);
        Dialog square = waitForFragment("SquareWebViewDlg");
        assertEquals("Card (in game)", ((TextView) square.findViewById(R.id.webview_tv_title)).getText().toString());
        assertSignedLink("/pages/pay_inside.html", Uri.parse(shadowOf((WebView) square.findViewById(R.id.webview)).getLastLoadedUrl()));
        // Going back closes the web view and reopens the payment list, which arrives through a new
        // request, hence the wait.
        click(square, R.id.webview_iv_back);
        assertFalse(square.isShowing());
        waitFor(() -> showing("PaymentDlg"), 10000);
    }

    @Test
    public void actionItemOptionsFollowTheAction() {
        // One options object holds the fields of both shapes, so only the action decides which
        // class getOptions returns.
        String opts = "\"options\":{\"item_id\":\"gem_1\",\"transaction_id\":\"tx9\",\"description\":\"d\",\"browser\":\"inside\",\"link\":\"http://x/\"}";
        Object inapp = ApiResponse.gson.fromJson("{\"action\":\"pay_inapp\"," + opts + "}", ActionItem.class).getOptions();
        assertEquals("tx9", ((InAppItem) inapp).getTransactionId());
        assertEquals("gem_1", ((InAppItem) inapp).getItemId());
        Object wap = ApiResponse.gson.fromJson("{\"action\":\"pay_wap\"," + opts + "}", ActionItem.class).getOptions();
        assertEquals("inside", ((BrowserLink) wap).getBrowser());
        assertEquals("http://x/", ((BrowserLink) wap).getLink());
        Object other = ApiResponse.gson.fromJson("{\"action\":\"open_web\"," + opts + "}", ActionItem.class).getOptions();
        // Any other action, or none at all, leaves options as a plain Map. With no options field
        // the result is null.
        assertTrue(other instanceof Map);
        assertTrue(ApiResponse.gson.fromJson("{" + opts + "}", ActionItem.class).getOptions() instanceof Map);
        assertNull(ApiResponse.gson.fromJson("{\"action\":\"pay_wap\"}", ActionItem.class).getOptions());
    }

    /** Starts the app logged in by its stored session, then opens payment as the game does. */
    private Dialog openPaymentLoggedIn() {
        // Returns once the start-up session check has logged in and sent its device update
        // request.
        launchWithSession("default");
        PlayOneSDK.getInstance().openPayment();
        return waitForFragment("PaymentDlg");
    }

    /** The link as the server reads it: its q decrypts with the client's key and otp/token sign it. */
    private void assertSignedLink(String path, Uri uri) {
        assertEquals(path, uri.getPath());
        String key = activity.getString(R.string.secretkey_id);
        String q = uri.getQueryParameter("q");
        // token must equal TOTPUtils.getToken of the key over q followed by otp; a changed q or
        // otp breaks the match.
        assertEquals(TOTPUtils.getToken(key, q + uri.getQueryParameter("otp")), uri.getQueryParameter("token"));
        // The one-argument decrypt turns the resource key into the key used on q. The plain
        // payload must name the current session as access_token.
        String plain = SecurityUtils.decrypt(SecurityUtils.decrypt(key), q);
        assertTrue(plain, plain.contains("\"access_token\":\"" + AppConfig.getInstance().getSessionKey() + "\""));
    }

    private void clickRow(Dialog payment, int position) {
        ListView list = payment.findViewById(R.id.payment_lv_content);
        // The position is passed as both the position and the id.
        list.performItemClick(row(list, position), position, position);
        // Runs the main looper so the click's handlers and posted work finish before the caller
        // checks anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private View row(ListView list, int position) {
        // Without populateItems, the ListView has no laid-out children and getChildAt returns
        // null.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }
}
