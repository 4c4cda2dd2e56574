/*
 * Builds a full-screen, non-cancelable single-button dialog on the same dlg_alert layout and view
 * ids as the alert dialog. It differs in one respect: when an ok listener is supplied, the button
 * only forwards the click and does not dismiss, so the dialog stays on screen until the listener
 * closes it.
 */
package net.melsatro.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.R;

public class SubmitDialog {
    private Dialog dialog;

    /**
     * Gathers optional title, message, button text and listener; build passes it to a new
     * SubmitDialog.
     */
    public static class SubmitDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String okText;

        private View.OnClickListener okListener;

        public SubmitDialogBuilder(Context context) {
            this.context = context;
        }

        public Dialog build() {
            return new SubmitDialog().createDialog(this);
        }

        public SubmitDialogBuilder setOkListener(View.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public SubmitDialogBuilder setTitle(String t) {
            this.title = t;
            return this;
        }

        public SubmitDialogBuilder setMessage(String m) {
            this.message = m;
            return this;
        }

        public SubmitDialogBuilder setOkText(String o) {
            this.okText = o;
            return this;
        }
    }

    @SuppressWarnings({"deprecation"})
    private Dialog createDialog(final SubmitDialogBuilder builder) {

        // Stored in the field so the default click handler can dismiss this dialog.
        dialog = new Dialog(builder.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dlg_alert);
        // Back presses do not close it; with a listener set, that listener is the only way to
        // close it.
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.dlg_submit_tv_title);
        TextView messageView = dialog.findViewById(R.id.dlg_submit_tv_message);
        TextView okButton = dialog.findViewById(R.id.dlg_submit_button);

        if (!TextUtils.isEmpty(builder.title)) {
            titleView.setText(builder.title);
        } else {
            // Empty or null titles hide the view but keep its space.
            titleView.setVisibility(View.INVISIBLE);
        }
        messageView.setText(builder.message);

        if (!TextUtils.isEmpty(builder.okText)) {
            okButton.setText(builder.okText);
        } else {
            okButton.setText(builder.context.getString(R.string.dlg_ok));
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
                    // No dismiss here; the listener has to dismiss the returned Dialog itself.
                    builder.okListener.onClick(v); //  pass the click event to the surrounding class
                }
            });
        }

        return dialog;
    }
}
