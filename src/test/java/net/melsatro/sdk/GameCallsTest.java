/*
 * Robolectric tests of PlayOneSDK's trackEvent, sendGameInfo and updateChannel, checked against
 * what AppsFlyer and the test server record. Calls made before login are checked in the authorize
 * request of the later login. Calls made after login are checked in the requests they send
 * themselves.
 */
package net.melsatro.sdk;

import android.app.Dialog;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import lib.sdk.tracking.UrlCodec;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.info.AppConfig;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import sdkserver.SdkServer.Recorded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 18: what the game calls on PlayOneSDK: trackEvent, sendGameInfo, updateChannel. */
public class GameCallsTest extends SdkTestBase {

    /**
     * Scans all records and keeps the latest match. Returns null when the route was never hit.
     */
    private Recorded last(String route) {
        Recorded found = null;
        for (Recorded r : server.requests()) {
            if (r.route.equals(route)) {
                found = r;
            }
        }
        return found;
    }

    /**
     * Logs in on the phone login dialog (policy ticked, account and password), as a player does, and waits for the
     * device check that follows a login to end, so that no reply of it reaches the next test.
     */
    private void login(Dialog dialog) {
        server.addAccount("player01", "secret123", "player01@mail.vn", "default", null);
        click(dialog, R.id.login_phone_iv_check_box);
        type(dialog, R.id.login_phone_et_username, "player01");
        type(dialog, R.id.login_phone_et_password, "secret123");
        click(dialog, R.id.login_phone_btn_confirm);
        waitFor(() -> !TextUtils.isEmpty(AppConfig.getInstance().getSessionKey()), 10000);
        waitFor(() -> last("user/update_device_info/") != null, 10000);
    }

    @Test
    public void trackEventGoesToAppsFlyerAndTracking() {
        launchToLogin();
        // Waits until the launch's own tracking has reached the server before sending the event.
        waitFor(() -> !server.tracked().isEmpty(), 10000);
        Map<String, Object> values = Collections.singletonMap("level", 12);
        PlayOneSDK.getInstance().trackEvent("level_up", values);

        // AppsFlyer receives the very map passed in, not a copy.
        assertSame(values, AppsFlyerLib.trackedEvents.get("level_up"));
        waitFor(() -> last("event") != null, 10000);
        assertEquals("level_up", last("event").query.get("eventKey"));
        // After one decode, "other" holds the map's toString form.
        assertEquals("{level=12}", UrlCodec.decode(last("event").query.get("other")));
    }

    @Test
    public void gameInfoTravelsInLaterRequestsAndEmptyKeepsIt() {
        Dialog dialog = launchToLogin();
        PlayOneSDK.getInstance().sendGameInfo("server=3;role=Kiem");
        // An empty string does not clear the info set just before it.
        PlayOneSDK.getInstance().sendGameInfo("");
        login(dialog);
        assertEquals("server=3;role=Kiem", last("user/authorize/").q.get("info"));
    }

    @Test
    public void updateChannelSendsChannelCfgAndTellsTheServerOnlyWithASession() {
        Dialog dialog = launchToLogin();
        PlayOneSDK.getInstance().updateChannel("ch_summer", "2.1");
        // The channel is stored before any login.
        assertEquals("ch_summer", SdkConfig.getInstance().getChannel());
        login(dialog);
        assertEquals("ch_summer", last("user/authorize/").q.get("channel_cfg"));
        // Without a session and with pref "4" unset, updateChannel sends no update_channel
        // request.
        assertNull(last("user/update_channel/"));

        PrefUtils.putBoolean("4", true);
        PrefUtils.putEncryptedString("2", "order-7");
        PlayOneSDK.getInstance().updateChannel("ch_autumn", "2.2");
        // The request is done once pref "4" has been cleared.
        waitFor(() -> !PrefUtils.getBoolean("4"), 10000);
        Recorded update = last("user/update_channel/");
        assertEquals("ch_autumn", update.q.get("channel_cfg"));
        // The referrer is updateChannel's second argument, "2.2", not the "order-7" held in pref
        // "2", which is cleared afterwards.
        assertEquals("2.2", update.q.get("referrer"));
        assertEquals(AppConfig.getInstance().getSessionKey(), update.q.get("access_token"));
        assertTrue(TextUtils.isEmpty(PrefUtils.getDecryptedString("2")));
    }
}
