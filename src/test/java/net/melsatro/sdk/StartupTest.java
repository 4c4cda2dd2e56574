/*
 * Covers the launch path from the application class to either the login dialog or an automatic
 * login. It checks the resources and domains set at start, SSO for a known device, the permission
 * requests and their settings screens, the domain fallback, and the cached advertising id.
 * answerPermissions grants the given names and then replies to the SDK's pending request with
 * results read back from checkSelfPermission, so the SDK sees exactly what was granted. Host
 * callbacks and internal progress are checked by counting exact log lines with log.
 */
package net.melsatro.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import lib.sdk.tracking.Tracking;

import net.melsatro.sdk.application.PlayOneSDKApplication;
import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.floating.FloatingButton;
import net.melsatro.sdk.info.DeviceInfo;
import net.melsatro.sdk.info.SessionInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SdkTestBase {

    @Test
    public void startRunsOnCreateAsTheAppJoinsIt() {
        // These checks run after a plain launch, with no permission answered.
        launch();
        assertTrue(activity.getApplication() instanceof PlayOneSDKApplication);
        assertEquals(activity.getString(R.string.playone_graph_url), SessionInfo.getInstance().getDomain().getGraphUrl());
        assertEquals(activity.getString(R.string.playone_ck_url), SessionInfo.getInstance().getDomain().getCkUrl());
        assertEquals("vi", activity.getString(R.string.sdk_lang));
        assertEquals(0, net.melsatro.sdk.core.LanguageSettings.getLanguageIndex());
        assertNotNull(FloatingButton.container);
    }

    @Test
    public void newDeviceReachesTheLoginDialog() {
        // launchToLogin returns the login dialog, and reaching it must have involved an SSO
        // request.
        Dialog login = launchToLogin();
        assertTrue(login.isShowing());
        assertTrue(server.requests().stream().anyMatch(r -> r.route.equals("user/sso/")));
    }

    @Test
    public void phoneWithoutWifiStartsAndTracks() {
        // Only Wi-Fi is removed; with the mobile network still there, start-up must reach login
        // and send the session tracking event.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        launchToLogin();
        waitFor(() -> server.tracked().stream().anyMatch(r -> r.route.equals("session")), 10000);
    }

    @Test
    public void knownDeviceLogsInBySsoAndNextStartByItsStoredSession() {
        // First start: no stored session, the server knows this device; the overlay is already allowed.
        server.setInformation(400000, true, false);
        launch();
        // Created after launch so that the account can be bound to the device_id the running SDK
        // reports.
        String token = server.addAccount("ssouser01", "password1", "a@b.cd", "default",
                DeviceInfo.getInstance().buildInfoBundle().getString("device_id"));
        ShadowSettings.setCanDrawOverlays(true);
        answerPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        // Waits until the host has logged onLogin with this token once and the ModelMD progress
        // line has appeared once.
        waitFor(() -> log("LaunchActivity", "onLogin " + token) == 1 && log("ModelMD", "updateSd sucess") == 1, 10000);
        assertFalse(showing("LoginPhoneDlg"));
        // Compare this detached button with the attached one after the session-based start below.
        assertNull(FloatingButton.container.getParent());

        // The next start checks the stored session (and sends the stored advertising id).
        PrefUtils.putEncryptedString("11", "cached-ad-id");
        controller.pause().stop().destroy();
        server.setInformation(400000, true, true);
        launch();
        // Counts reach 2 because the log still holds the first start's lines.
        waitFor(() -> log("LaunchActivity", "onLogin " + token) == 2 && log("ModelMD", "updateSd sucess") == 2, 10000);
        assertTrue(server.requests().stream().anyMatch(r -> r.route.equals("user/verify_access_token/")
                && token.equals(r.q.get("access_token")) && r.q.get("tracking_info").contains("CACHED-AD-ID")));
        assertNotNull(FloatingButton.container.getParent());
        assertFalse(showing("LoginPhoneDlg"));
    }

    @Test
    public void deniedPermissionsAreNamedAndTheirSettingsOpenedUntilAllAreGranted() {
        launch();
        // Grants two of the three runtime permissions. The notice must name the phone-state and
        // overlay permissions, joined by ", " in that order, and leave out the ones granted.
        answerPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        Dialog notice = waitForNotice(Manifest.permission.READ_PHONE_STATE + ", " + Manifest.permission.SYSTEM_ALERT_WINDOW);
        assertFalse(noticeMessage(notice).contains(Manifest.permission.GET_ACCOUNTS));
        // Submit opens the app's details settings screen with PERMISSION_SETTING_REQUEST;
        // returning from it makes the SDK ask again.
        click(notice, R.id.dlg_submit_button);
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals(PlayOneSDK.PERMISSION_SETTING_REQUEST, details.requestCode);

        // Back from the settings it asks again; now only the overlay is missing.
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        answerPermissions(Manifest.permission.READ_PHONE_STATE);
        notice = waitForNotice(Manifest.permission.SYSTEM_ALERT_WINDOW);
        assertFalse(noticeMessage(notice).contains(Manifest.permission.READ_PHONE_STATE));
        // With only the overlay missing, submit opens the overlay settings with
        // PERMISSIONS_ALERT_WINDOW_REQUEST instead.
        click(notice, R.id.dlg_submit_button);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(PlayOneSDK.PERMISSIONS_ALERT_WINDOW_REQUEST, overlay.requestCode);
        // No request with a bk prefix has gone out while permissions are incomplete.
        assertTrue(server.requests().stream().noneMatch(r -> r.prefix.startsWith("bk")));

        // Allowing the overlay and returning from its screen lets start-up reach the login form.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        waitForFragment("LoginPhoneDlg");
    }

    @Test
    public void domainFallsBackToTheResourcesAndTheAdvertisingIdIsCached() throws Exception {
        // Both bk routes fail, so the tracking domain must come from the playone_tracking_url
        // resource. The recorded prefixes show bk1 tried once, then bk2 once.
        server.setFailing("bk1", true);
        server.setFailing("bk2", true);
        launchToLogin();
        waitFor(() -> activity.getString(R.string.playone_tracking_url).equals(Tracking.instance().getTrackingDomain()), 10000);
        assertEquals(List.of("bk1", "bk2"), server.requests().stream().map(r -> r.prefix)
                .filter(p -> p.startsWith("bk")).collect(Collectors.toList()));
        // The id read here must equal what the SDK stored under "11", and its upper-cased form
        // must appear in the SSO tracking_info.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(adId, PrefUtils.getDecryptedString("11"));
        assertTrue(server.requests().stream().anyMatch(r -> r.route.equals("user/sso/")
                && r.q.get("tracking_info").contains(adId.toUpperCase())));
    }

    /** Grants these, then the permission screen that the SDK started answers as Android's does. */
    private void answerPermissions(String... granted) {
        // Grants first, so checkSelfPermission below reports granted only for these. The results
        // follow the names in the SDK's request, in the same order, and are returned to that
        // request as RESULT_OK.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(names[i]);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Reads the message text of a submit notice; the dialog must contain dlg_submit_tv_message.
     */
    private static String noticeMessage(Dialog d) {
        return ((android.widget.TextView) d.findViewById(R.id.dlg_submit_tv_message)).getText().toString();
    }

    /**
     * Counts exact message matches, so results add up over every start within one test.
     */
    private static long log(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(message)).count();
    }
}
