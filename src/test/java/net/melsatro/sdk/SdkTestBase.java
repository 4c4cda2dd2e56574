/*
 * Runs each test on Robolectric. Before a test, reflection replaces or clears the SDK's static
 * singletons and starts a fresh SdkServer with the app's key resources; after it, the AsyncTask
 * pool is drained so late replies do not land in the next test. Launch helpers grant permissions
 * and start LaunchActivity either on a new device, up to the login dialog, or with a stored
 * session. Background requests run on real threads, so waitFor polls the main looper until a
 * condition holds. Dialog helpers find fragments by tag and plain notices by their message text;
 * click and type act on the views directly and then let the main looper run.
 */
package net.melsatro.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.info.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import garletix.thuongkhung.volam.langgame.LaunchActivity;
import sdkserver.SdkServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, against the server stand-in. The SDK keeps its state in
 * singletons, so each test starts from a fresh SDK, server and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected ActivityController<LaunchActivity> controller;
    protected LaunchActivity activity;

    @Before
    public void startServer() throws Exception {
        // Must come first, so nothing left from the previous test's SDK sees the new server.
        resetSingletons();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The server gets the same key resources the app is built with.
        server = SdkServer.start(app.getString(R.string.secretkey_id), app.getString(R.string.payment_secret_key));
        server.reset();
    }

    /** Lets this test's background requests end here, not in the next test. */
    @After
    public void drainRequests() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Does not fail on timeout: it waits up to 10 s for no active and no queued tasks, then
        // gives up quietly.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000, false);
        // One last pass runs the main-thread callbacks that the final tasks posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Grants what PlayOneSDK asks for, then launches the start Activity (onCreate .. onResume). */
    protected LaunchActivity launchGranted() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        // Overlay drawing is allowed as well, so launch does not stop to ask for it.
        ShadowSettings.setCanDrawOverlays(true);
        return launch();
    }

    protected LaunchActivity launch() {
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, letting background requests finish. */
    protected void waitFor(BooleanSupplier condition, long millis) {
        waitFor(condition, millis, true);
    }

    private void waitFor(BooleanSupplier condition, long millis, boolean failOnTimeout) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first lets results posted by background threads run before the condition is
            // read. The condition is therefore checked at least once, even when millis is 0.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is only looked at after a failed check, so a condition met just at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                if (failOnTimeout) {
                    fail("timed out; requests: " + (server == null ? "" : server.requests()));
                }
                return;
            }
            try {
                // The 20 ms pause gives request threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait without failing, even when failOnTimeout is set.
                return;
            }
        }
    }

    /** Taps tap, then the close button of the dialog tagged so, before the server's reply comes back. */
    protected void closeBeforeReply(Dialog d, int tap, String tag, int close) {
        d.findViewById(tap).performClick();
        // Runs pending transactions so the tagged fragment exists before its close button is
        // found; otherwise fragment(tag) is null and this throws.
        activity.getFragmentManager().executePendingTransactions();
        fragment(tag).getDialog().findViewById(close).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Draining after the close makes the reply arrive while the dialog is already closed,
        // which is the case under test.
        drainRequests();
    }

    protected DialogFragment fragment(String tag) {
        // Null when no fragment has this tag.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected boolean showing(String tag) {
        DialogFragment f = fragment(tag);
        // False when the fragment is absent, its dialog is not created, or the dialog was
        // dismissed.
        return f != null && f.getDialog() != null && f.getDialog().isShowing();
    }

    protected Dialog waitForFragment(String tag) {
        waitFor(() -> showing(tag), 10000);
        // Non-null here, because waitFor fails the test unless the dialog showed.
        return fragment(tag).getDialog();
    }

    /** The newest plain dialog (notice, retry, confirm) that is showing with this message. */
    protected Dialog waitForNotice(String message) {
        waitFor(() -> noticeText(message) != null, 10000);
        // Searches again after the wait; the result is non-null, since waitFor fails otherwise.
        return noticeText(message);
    }

    private Dialog noticeText(String message) {
        // The shown list also holds dialogs dismissed since, so those are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) {
                continue;
            }
            // Covers both notice layouts' message views. A partial match such as "already exists"
            // is enough.
            for (int id : new int[]{R.id.dlg_submit_tv_message, R.id.dlg_action_tv_message}) {
                TextView tv = d.findViewById(id);
                if (tv != null && tv.getText().toString().contains(message)) {
                    return d;
                }
            }
        }
        return null;
    }

    protected void click(Dialog dialog, int id) {
        View v = dialog.findViewById(id);
        // Throws when the dialog has no view with this id.
        v.performClick();
        // Idling runs what the click posted, so callers can check the result at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Stores a session as the app stores it (token under pref "6", type under "12"), launches, and
     * waits until the start-up token check has logged in and the device check after it has ended.
     */
    protected String launchWithSession(String type) {
        // addAccount returns the session token the server will accept for this account.
        String token = server.addAccount("player0001", "password1", "p1@mail.com", type, null);
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.secretkey_id);
        // Both values are encrypted with the key resource, and commit writes them before the
        // activity starts and reads them.
        app.getSharedPreferences("LaunchActivity", android.content.Context.MODE_PRIVATE).edit()
                .putString("6", vn.sdk.lib.SecurityUtils.encrypt(key, token))
                .putString("12", vn.sdk.lib.SecurityUtils.encrypt(key, type)).commit();
        launchGranted();
        // The device update request comes only after the start-up session check has logged in.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.route.startsWith("user/update_device_info")), 10000);
        return token;
    }

    /** Starts the app on a new device and waits for the phone login dialog. */
    protected Dialog launchToLogin() {
        launchGranted();
        return waitForFragment("LoginPhoneDlg");
    }

    private static void resetSingletons() throws Exception {
        // The holder gets a new PlayOneSDK built through its private constructor, so no state from
        // an earlier test remains.
        setStatic("net.melsatro.sdk.PlayOneSDK$InstanceHolder", "instance", newInstance("net.melsatro.sdk.PlayOneSDK"));
        // Tracking is switched off for every test.
        setStatic("net.melsatro.sdk.PlayOneSDK", "trackingEnabled", false);
        setStatic("net.melsatro.sdk.info.SessionInfo$SessionInfoHolder", "instance", newInstance("net.melsatro.sdk.info.SessionInfo"));
        setStatic("net.melsatro.sdk.api.NtpSync$NtpSyncHolder", "instance", newInstance("net.melsatro.sdk.api.NtpSync"));
        for (String[] f : new String[][]{{"net.melsatro.sdk.SdkConfig", "instance"}, {"net.melsatro.sdk.core.PrefUtils", "preferences"},
                {"net.melsatro.sdk.model.ClientInfo", "instance"}, {"net.melsatro.sdk.model.DiManager", "instance"},
                {"net.melsatro.sdk.info.DeviceInfo", "instance"}, {"net.melsatro.sdk.api.FacebookLogin", "callbackManager"},
                {"lib.sdk.tracking.Tracking", "sInstance"}, {"lib.sdk.tracking.EventQueue", "sInstance"},
                {"lib.sdk.tracking.ParamStore", "sInstance"}, {"lib.sdk.tracking.PrefStore", "prefs"},
                {"net.melsatro.sdk.core.WaitingDialog", "dialog"}}) {
            // Each listed static field is set to null, dropping instances, preferences and dialogs
            // from the previous test.
            setStatic(f[0], f[1], null);
        }
        // Stored keys and the menu section are cleared through AppConfig's own methods.
        AppConfig.getInstance().clearKeys();
        AppConfig.getInstance().setMenuSection(null);
    }

    private static Object newInstance(String name) throws Exception {
        Constructor<?> c = Class.forName(name).getDeclaredConstructor();
        // setAccessible allows private constructors to be called.
        c.setAccessible(true);
        return c.newInstance();
    }

    private static void setStatic(String cls, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared in that class. The fields are static, so set
        // takes null as its target.
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

}
