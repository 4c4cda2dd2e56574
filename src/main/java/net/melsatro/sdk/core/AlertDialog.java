/*
 * Builds a full-screen, non-cancelable single-button notice dialog. An AlertDialogBuilder gathers
 * title, message, button text and an optional listener; build hands it to a new AlertDialog whose
 * createDialog inflates dlg_alert, applies the texts and makes the button dismiss the dialog
 * before forwarding the click.
 */
package net.melsatro.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.R;

public class AlertDialog {
    private Dialog dialog;

    /**
     * Holds optional settings; an unset title hides the title view and an unset button text falls
     * back to dlg_ok.
     */
    public static class AlertDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String okText;

        private View.OnClickListener okListener;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public Dialog build() {
            return new AlertDialog().createDialog(this);
        }

        public AlertDialogBuilder setOkListener(View.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public AlertDialogBuilder setTitle(String t) {
            this.title = t;
            return this;
        }

        public AlertDialogBuilder setMessage(String m) {
            this.message = m;
            return this;
        }

        public AlertDialogBuilder setOkText(String o) {
            this.okText = o;
            return this;
        }
    }

    @SuppressWarnings({"deprecation"})
    private Dialog createDialog(final AlertDialogBuilder builder) {

        // Saved in the field that the button's click handlers dismiss; each build owns its own
        // instance.
        dialog = new Dialog(builder.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dlg_alert);
        // Back presses cannot close it, so the button is the only exit.
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.dlg_submit_tv_title);
        TextView messageView = dialog.findViewById(R.id.dlg_submit_tv_message);
        TextView okButton = dialog.findViewById(R.id.dlg_submit_button);

        if (!TextUtils.isEmpty(builder.title)) {
            titleView.setText(builder.title);
        } else {
            // INVISIBLE keeps the title's space in the layout, unlike GONE.
            titleView.setVisibility(View.INVISIBLE);
        }
        // The message is set even when null, which leaves the view empty.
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
                    // Dismisses first, then passes the click to the listener read from the builder
                    // at click time.
                    dialog.dismiss();
                    builder.okListener.onClick(v); //  pass the click event to the surrounding class
                }
            });
        }
        return dialog;
    }
}
