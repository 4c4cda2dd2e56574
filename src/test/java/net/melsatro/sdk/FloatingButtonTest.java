/*
 * Robolectric tests of the floating button that a logged-in launch adds to the activity's window.
 * Whether it shows is read from the shadow window manager and its position from its layout params.
 * Drags are fed in as raw touch events.
 */
package net.melsatro.sdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import net.melsatro.sdk.floating.FloatingButton;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: the floating button after login, dragged and snapped to a side, a tap opens the menu. */
public class FloatingButtonTest extends SdkTestBase {

    private boolean shown() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(FloatingButton.container);
    }

    private int x() {
        return ((WindowManager.LayoutParams) FloatingButton.container.getLayoutParams()).x;
    }

    private void drag(float fromX, float toX) {
        // All three events share one timestamp and a y of 240. Only x changes between the down
        // event and the move/up events.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float at = action == MotionEvent.ACTION_DOWN ? fromX : toX;
            FloatingButton.container.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, 240, 0));
        }
        waitFor(() -> true, 0);
    }

    @Test
    public void buttonAfterLoginSnapsToASideAndATapOpensTheMenu() {
        launchWithSession("default");
        assertTrue(shown());
        PlayOneSDK.getInstance().hideFloatingButton();
        waitFor(() -> !shown(), 10000);
        PlayOneSDK.getInstance().showFloatingButton();
        waitFor(this::shown, 10000);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The button starts on the right half of the screen.
        assertTrue(x() > width / 2);
        drag(300, 120);
        // Ending at x 120, left of center, snaps it to the left edge at 0 and opens no menu.
        assertEquals(0, x());
        assertTrue(shown());
        assertFalse(showing("MenuSettingsDlg"));
        drag(10, 250);
        // Dragged to the right, it snaps to within 60 pixels of the right edge.
        assertTrue(x() >= width - 60);
        // a small movement still counts as a tap
        drag(300, 305);
        // Closing the menu brings the button back.
        click(waitForFragment("MenuSettingsDlg"), R.id.menu_settings_iv_close);
        waitFor(this::shown, 10000);
    }

    @Test
    public void noButtonWhenTheInformationTurnsItOff() {
        // The server's information reply turns the button off, so even showFloatingButton adds
        // nothing.
        server.setInformation(400000, true, false);
        launchWithSession("default");
        assertFalse(shown());
        PlayOneSDK.getInstance().showFloatingButton();
        waitFor(() -> true, 0);
        assertFalse(shown());
    }
}
