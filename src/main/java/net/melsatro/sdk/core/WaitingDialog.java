/*
 * Keeps at most one full-screen waiting dialog with a rotating image, held in static state so any
 * caller can close it. show() always dismisses the previous dialog before building a new one.
 */
package net.melsatro.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.melsatro.sdk.R;

public class WaitingDialog {
    private static boolean showing = false;
    private static Dialog dialog;

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // The reference is cleared only when the dialog was showing; a hidden dialog stays
            // referenced until the next show() replaces it.
            dialog = null;
        }
        showing = false;
    }

    public static void show(Context context) {
        dismiss();
        showing = true;
        // showing was set just above, so this branch always runs.
        if (showing) {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dlg_waiting);
            // Back can close this dialog without going through dismiss(), which leaves showing
            // true and the dialog field set.
            dialog.setCancelable(true);
            ImageView iv = dialog.findViewById(R.id.dlg_iv_waiting);
            Animation rotation = AnimationUtils.loadAnimation(context, R.anim.dlg_rotate_waiting);
            iv.startAnimation(rotation);
            dialog.show();
        }
    }
}
