/*
 * Builds a full-screen, non-cancelable two-button confirmation dialog. Callers fill an
 * ActionDialogBuilder with texts and listeners and call build, which creates a fresh ActionDialog
 * and runs createDialog. That method inflates dlg_action, applies the texts with fallbacks and
 * wires both buttons so each click first dismisses the dialog and then forwards the click to any
 * supplied listener.
 */
package net.melsatro.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.R;

public class ActionDialog {
    private Dialog dialog;

    /**
     * Collects optional settings; nothing is checked until build, and unset text fields fall back
     * to defaults there.
     */
    public static class ActionDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String okText;
        private String cancelText;

        private View.OnClickListener okListener;
        private View.OnClickListener cancelListener;

        public ActionDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Each call creates a new ActionDialog, so every returned Dialog has its own owner and
         * dismiss target.
         */
        public Dialog build() {
            return new ActionDialog().createDialog(this);
        }

        public ActionDialogBuilder setOkListener(View.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public ActionDialogBuilder setTitle(String t) {
            this.title = t;
            return this;
        }

        public ActionDialogBuilder setMessage(String m) {
            this.message = m;
            return this;
        }

        public ActionDialogBuilder setOkText(String o) {
            this.okText = o;
            return this;
        }

        public ActionDialogBuilder setCancelText(String c) {
            this.cancelText = c;
            return this;
        }
    }

    private Dialog createDialog(final ActionDialogBuilder builder) {
        // Kept in the field so the click listeners, which read it at click time, dismiss this
        // exact dialog.
        dialog = new Dialog(builder.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dlg_action);
        // Back presses do not close it, so the two buttons are the only way out.
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.dlg_action_tv_title);
        TextView messageView = dialog.findViewById(R.id.dlg_action_tv_message);
        TextView cancelButton = dialog.findViewById(R.id.dlg_action_cancel_button);
        TextView okButton = dialog.findViewById(R.id.dlg_action_ok_button);

        if (!TextUtils.isEmpty(builder.title)) {
            titleView.setText(builder.title);
        } else {
            // INVISIBLE rather than GONE keeps the title's space, so the layout does not shift
            // when no title is set; null and empty titles both land here.
            titleView.setVisibility(View.INVISIBLE);
        }
        messageView.setText(builder.message);

        // Null or empty texts use the localized dlg_ok and dlg_cancel strings.
        if (!TextUtils.isEmpty(builder.okText)) {
            okButton.setText(builder.okText);
        } else {
            okButton.setText(builder.context.getString(R.string.dlg_ok));
        }

        if (!TextUtils.isEmpty(builder.cancelText)) {
            cancelButton.setText(builder.cancelText);
        } else {
            cancelButton.setText(builder.context.getString(R.string.dlg_cancel));
        }

        if (builder.okListener == null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before forwarding, and reads the listener from the builder at
                    // click time, not at build time.
                    dialog.dismiss();
                    builder.okListener.onClick(v); //  pass the click event to the surrounding class
                }
            });
        }

        if (builder.cancelListener == null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    builder.cancelListener.onClick(v); //  pass the click event to the surrounding class
                }
            });
        }

        return dialog;
    }
}
