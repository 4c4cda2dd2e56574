/*
 * Checks what the tracking library sends once the SDK sets it up. It covers session events tagged
 * with the advertising id and the deferred app-link referrer, an install event that needs fifteen
 * seconds of resumed time, and events queued before the library is ready. sent filters the
 * server's tracked requests by route. idle advances the main looper's clock so that delayed work
 * runs without real waiting. sign recomputes the signature so that every recorded request can be
 * checked against it.
 */
package net.melsatro.sdk;

import android.Manifest;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import lib.sdk.tracking.PrefStore;
import lib.sdk.tracking.UrlCodec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sdkserver.SdkServer.Recorded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the tracking library as PlayOneSDK.setupTrackingSdk sets it up. */
public class TrackingLibraryTest extends SdkTestBase {

    private List<Recorded> sent(String route) {
        return server.tracked().stream().filter(r -> r.route.equals(route)).collect(Collectors.toList());
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The signature the tracking library puts on its query: hex HMAC-SHA256 of the sorted query, pixel_key. */
    private String sign(Map<String, String> query) throws Exception {
        // Keys are sorted by TreeMap, both parts go through UrlCodec.encode, and sign is left out
        // because it is the output. For example, {b=2, a=1, sign=x} becomes "a=1&b=2".
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(query).entrySet()) {
            if (!e.getKey().equals("sign")) {
                s.append(s.length() > 0 ? "&" : "").append(UrlCodec.encode(e.getKey())).append('=').append(UrlCodec.encode(e.getValue()));
            }
        }
        // Keyed with the UTF-8 bytes of pixel_key; each MAC byte becomes two lower-case hex
        // digits, so the result is 64 characters long.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(activity.getString(R.string.pixel_key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void startSendsSessionsForAdIdAndReferrerThenInstallAfterResume() throws Exception {
        // The deferred link is set before launch and cleared in finally so that later tests start
        // without it. Two sessions are expected, both carrying it as storeCallback and one
        // carrying the stored ad id as gaid.
        AppLinkData.deferredUrl = "game://promo?c=summer";
        try {
            launchToLogin();
            waitFor(() -> sent("session").size() == 2, 10000);
        } finally {
            AppLinkData.deferredUrl = null;
        }
        String adId = PrefStore.readString(PrefStore.GA_ID_KEY);
        assertFalse(adId.isEmpty());
        assertTrue(sent("session").stream().anyMatch(r -> adId.equals(r.query.get("gaid"))));
        assertTrue(sent("session").stream().allMatch(r -> "game://promo?c=summer".equals(UrlCodec.decode(r.query.get("storeCallback")))));
        // The launch alone has sent no install.
        assertTrue(sent("install").isEmpty());

        // Pause then resume, then 15 s of main-looper time, after which exactly one install is
        // sent. Every tracked request so far must name pixel_app and carry a matching sign.
        controller.pause().resume();
        idle(15);
        waitFor(() -> sent("install").size() == 1, 10000);
        for (Recorded r : server.tracked()) {
            assertEquals(activity.getString(R.string.pixel_app), r.query.get("app"));
            assertEquals(sign(r.query), r.query.get("sign"));
        }
    }

    @Test
    public void sessionGoesOutWithoutAnAdvertisingIdWhereTheServiceIsMissing() {
        // With the ad service unavailable only one session goes out, and its gaid is the empty
        // string; the flag is reset in finally.
        AdvertisingIdClient.unavailable = true;
        try {
            launchToLogin();
            waitFor(() -> sent("session").size() == 1, 10000);
        } finally {
            AdvertisingIdClient.unavailable = false;
        }
        assertEquals("", sent("session").get(0).query.get("gaid"));
    }

    @Test
    public void installWaitsFifteenResumedSecondsAndPauseCancelsIt() {
        launchToLogin();
        waitFor(() -> sent("session").size() == 1, 10000);
        // The first wait stops 1 s short of 15 and is paused for 5 s. After resuming, a full 15 s
        // passes, and only one install may have been sent in all.
        controller.pause().resume();
        idle(14);
        controller.pause();
        idle(5);
        controller.resume();
        idle(15);
        // Every send goes through one serial queue: once this event arrives, any earlier install has too.
        PlayOneSDK.getInstance().trackEvent("after_install", Collections.emptyMap());
        waitFor(() -> sent("event").size() == 1, 10000);
        assertEquals(1, sent("install").size());
    }

    @Test
    public void callsBeforeReadyAreQueuedAndFlushedInOrder() {
        // Both events are sent before the permission result is delivered, and nothing is tracked
        // until then.
        launch();
        PlayOneSDK.getInstance().trackEvent("first", Collections.singletonMap("n", 1));
        PlayOneSDK.getInstance().trackEvent("second", Collections.singletonMap("n", 2));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The results array stays all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        assertTrue(server.tracked().isEmpty());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // The queued events arrive first, in call order, and then the session. other holds the
        // map's toString, for example {n=1}.
        waitFor(() -> server.tracked().size() == 3, 10000);
        List<Recorded> t = server.tracked();
        assertEquals("first", t.get(0).query.get("eventKey"));
        assertEquals("{n=1}", UrlCodec.decode(t.get(0).query.get("other")));
        assertEquals("second", t.get(1).query.get("eventKey"));
        assertEquals("{n=2}", UrlCodec.decode(t.get(1).query.get("other")));
        assertEquals("session", t.get(2).route);
        waitForFragment("LoginPhoneDlg"); // the start-up chain ends before the next test
    }
}
