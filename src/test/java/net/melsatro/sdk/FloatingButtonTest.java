package net.melsatro.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import net.melsatro.sdk.floating.FloatingButton;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.sdk.lib.SecurityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: the floating button after login, dragged and snapped to a side, a tap opens the menu. */
public class FloatingButtonTest extends SdkTestBase {

    /** A session stored as the app stores it, so the start-up token check logs in. */
    private void startLoggedIn() {
        String token = server.addAccount("player0001", "password1", "p1@mail.com", "default", null);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.secretkey_id);
        app.getSharedPreferences("LaunchActivity", Context.MODE_PRIVATE).edit()
                .putString("6", SecurityUtils.encrypt(key, token)).putString("12", SecurityUtils.encrypt(key, "default")).commit();
        launchGranted();
        // the device check that follows a login ends with the update_device_info reply
        waitFor(() -> ShadowLog.getLogsForTag("ModelMD").stream().anyMatch(l -> l.msg.startsWith("updateSd")), 10000);
    }

    private boolean shown() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(FloatingButton.container);
    }

    private int x() {
        return ((WindowManager.LayoutParams) FloatingButton.container.getLayoutParams()).x;
    }

    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float at = action == MotionEvent.ACTION_DOWN ? fromX : toX;
            FloatingButton.container.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, 240, 0));
        }
        waitFor(() -> true, 0);
    }

    @Test
    public void buttonAfterLoginSnapsToASideAndATapOpensTheMenu() {
        startLoggedIn();
        assertTrue(shown());
        PlayOneSDK.getInstance().hideFloatingButton();
        waitFor(() -> !shown(), 10000);
        PlayOneSDK.getInstance().showFloatingButton();
        waitFor(this::shown, 10000);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(x() > width / 2);
        drag(300, 120);
        assertEquals(0, x());
        assertTrue(shown());
        assertFalse(showing("MenuSettingsDlg"));
        drag(10, 250);
        assertTrue(x() >= width - 60);
        // a small movement still counts as a tap
        drag(300, 305);
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_iv_close);
        waitFor(this::shown, 10000);
    }

    @Test
    public void noButtonWhenTheInformationTurnsItOff() {
        server.setInformation(400000, true, false);
        startLoggedIn();
        assertFalse(shown());
        PlayOneSDK.getInstance().showFloatingButton();
        waitFor(() -> true, 0);
        assertFalse(shown());
    }
}
