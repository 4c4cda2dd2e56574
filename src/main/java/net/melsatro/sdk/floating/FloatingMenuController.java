/*
 * Holds the floating button's position and turns touches on it into either a drag or a tap. The
 * screen size and a 50 sp button size are read once at construction, and the button starts on the
 * right edge at half the screen height. createButton builds the FloatingButton and listens on its
 * shared container. A drag moves the window, and on release x snaps to the nearer side edge. A tap
 * hides the button and opens the settings menu. showIfEnabled and hide need createButton to have
 * run first.
 */
package net.melsatro.sdk.floating;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.dialog.MenuSettingsDialog;

public class FloatingMenuController {
    private Activity activity;

    // parameter for button
    private FloatingButton floatingButton;
    /**
     * The controller's own record of the button position; FloatingButton copies only x and y from
     * it.
     */
    private WindowManager.LayoutParams layoutParams;

    // screen and button size
    private int buttonWidth;
    private int buttonHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * Shared by the events of one gesture: set on DOWN, updated on each MOVE and read on UP.
     */
    private boolean touchActive;
    private boolean isClick;

    // constructor
    public FloatingMenuController(Activity activity) {
        this.activity = activity;
        initLayoutParams();
    }

    private void initLayoutParams() {
        // get size of device screen
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Read once, so positions after a rotation still use the size measured here.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // get size of button in px
        buttonWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                50, activity.getResources().getDisplayMetrics());
        buttonHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                50, activity.getResources().getDisplayMetrics());

        touchActive = false;

        layoutParams = new WindowManager.LayoutParams(
                buttonWidth,
                buttonHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // layout in right side of screen, 1/2 from top
        layoutParams.x = screenWidth - buttonWidth;
        layoutParams.y = screenHeight / 2;
    }

    public void createButton() {
        floatingButton = new FloatingButton(activity, activity.getWindowManager());

        // The listener attaches to the container that this FloatingButton's constructor just made,
        // so it has to follow that constructor.
        FloatingButton.container.setOnTouchListener(new View.OnTouchListener() {
            // button position when the touch started
            int initialX = 0, initialY = 0;
            // info about button position X, Y
            int layoutStartX, layoutStartY;
            // info about touch X, Y
            float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the window position and the raw finger position, so MOVE can work
                        // from the offset between them.
                        layoutStartX = layoutParams.x;
                        layoutStartY = layoutParams.y;
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();

                        isClick = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Snaps to the nearer edge. With a 1080 px screen and a 150 px button, x =
                        // 540 goes to 0 and x = 541 goes to 930.
                        if (layoutParams.x <= screenWidth / 2) {
                            layoutParams.x = 0;
                        } else if (layoutParams.x > screenWidth / 2) {
                            layoutParams.x = screenWidth - buttonWidth;
                        }
                        // check device orientation if portrait
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (layoutParams.x > screenWidth / 2) {
                                layoutParams.x = screenWidth - buttonWidth;
                            } else {
                                layoutParams.x = 0;
                            }
                        }
                        // On a tap, the snapped x stays in layoutParams, so the next show places
                        // the button at that edge.
                        if (isClick) {
                            floatingButton.hide();
                            MenuSettingsDialog.newInstance().show(activity.getFragmentManager(), "MenuSettingsDlg");
                        } else {
                            floatingButton.updatePosition(layoutParams);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Uses raw screen coordinates, so the move doesn't depend on where on the
                        // button the finger first touched.
                        layoutParams.x = layoutStartX + (int)(event.getRawX() - touchX);
                        layoutParams.y = layoutStartY + (int)(event.getRawY() - touchY);
                        floatingButton.updatePosition(layoutParams);

                        // small movements still count as a click
                        int diffX = Math.abs(layoutParams.x - layoutStartX);
                        int diffY = Math.abs(layoutParams.y - layoutStartY);
                        if (diffX < 20 && diffY < 20) {
                            isClick = true;
                        } else {
                            isClick = false;
                        }

                        break;
                }

                // Returning false leaves the event unconsumed, so it still reaches the view's
                // other handlers.
                return false;
            }
        });
    }

    /**
     * Needs createButton to have run and the session information to be loaded; otherwise one of
     * these references is null.
     */
    public void showIfEnabled() {
        // check option
        if (SessionInfo.getInstance().getInformation().floatButton) {
            floatingButton.show(layoutParams);
        }
    }

    public void hide() {
        floatingButton.hide();
    }
}
