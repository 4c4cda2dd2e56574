/*
 * Puts the inflated floating-button layout into a window of its own through the WindowManager. It
 * moves that window by copying only x and y from params the caller owns. The layout sits in a
 * static container, so the controller can reach the same view to attach its touch listener. show
 * adds the container if it is not attached, and hide removes it only if it is. Both show and
 * updatePosition restore visibility after a 50 ms delay.
 */
package net.melsatro.sdk.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.melsatro.sdk.R;

public class FloatingButton extends View{
    /**
     * Static and replaced by every constructor, so a touch listener must be attached after the
     * latest FloatingButton has been built.
     */
    public static ViewGroup container;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private Context context;

    private ViewGroup buttonLayout;
    private ImageView buttonImage;


    public FloatingButton(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        this.context = context;

        // A panel window that can't take focus, so key input keeps going to the window underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buttonLayout = (FrameLayout) layoutInflater.inflate(R.layout.floating_button, null);
        container = new FrameLayout(this.context);
        container.addView(buttonLayout);

        buttonImage = buttonLayout.findViewById(R.id.floating_iv_button);

        final DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Removes the container only while it has a parent, so repeated hide calls are harmless.
     */
    public void hide() {
        if (windowManager != null && container != null && container.getParent() != null) {
            windowManager.removeView(container);
        }
    }

    public void show(WindowManager.LayoutParams buttonLayoutParams) {
        final Handler handler = new Handler();

        // Only the position is copied; the size stays WRAP_CONTENT whatever the caller's params
        // say.
        layoutParams.x = buttonLayoutParams.x;
        layoutParams.y = buttonLayoutParams.y;

        if (windowManager != null && container != null && container.getParent() == null) {
            windowManager.addView(container, layoutParams);
        }

        // Runs even when the add above was skipped, so the window also moves if it was already
        // showing.
        windowManager.updateViewLayout(container, layoutParams);

        // Visibility is set 50 ms later on the calling thread, which must have a Looper because
        // new Handler() binds to it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * The container must already be attached, because WindowManager.updateViewLayout rejects a
     * view it does not hold.
     */
    public void updatePosition(WindowManager.LayoutParams buttonLayoutParams) {
        final Handler handler = new Handler();

        layoutParams.x = buttonLayoutParams.x;
        layoutParams.y = buttonLayoutParams.y;

        windowManager.updateViewLayout(container, layoutParams);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.VISIBLE);
            }
        }, 50);
    }
}
