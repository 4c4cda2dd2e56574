/*
 * Builds a full-screen, translucent confirmation dialog with a title, a message, an OK button and
 * a Cancel button. A caller fills a Builder with text and listeners, and build() then hands the
 * Builder to a new ActionDialog2. Its createDialog inflates the layout, fills the views, falls
 * back to string resources for empty button labels and wires the clicks. The dialog comes back
 * unshown, and the dialog field exists so the click listeners can dismiss it.
 */
package net.melsatro.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.melsatro.sdk.R;

public class ActionDialog2 {
    /**
     * Captured by the anonymous listeners below; build() always creates a new ActionDialog2, so
     * each dialog gets its own field.
     */
    private Dialog dialog;

    private Dialog createDialog(final Builder builder) {
        dialog = new Dialog(builder.context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dlg_action);
        // The back button cannot close the dialog, so the buttons are the only way out.
        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.dlg_action_tv_title);
        TextView tvMessage = dialog.findViewById(R.id.dlg_action_tv_message);
        TextView btnCancel = dialog.findViewById(R.id.dlg_action_cancel_button);
        TextView btnOk = dialog.findViewById(R.id.dlg_action_ok_button);

        // A null or empty title hides the view with INVISIBLE rather than GONE, so the title still
        // takes its layout space.
        if (!TextUtils.isEmpty(builder.title)) {
            tvTitle.setText(builder.title);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
        }
        tvMessage.setText(builder.message);

        // A null or empty label falls back to the dlg_ok resource; the Cancel label follows the
        // same rule with dlg_cancel.
        if (!TextUtils.isEmpty(builder.okText)) {
            btnOk.setText(builder.okText);
        } else {
            btnOk.setText(builder.context.getString(R.string.dlg_ok));
        }

        if (!TextUtils.isEmpty(builder.cancelText)) {
            btnCancel.setText(builder.cancelText);
        } else {
            btnCancel.setText(builder.context.getString(R.string.dlg_cancel));
        }

        // With no OK listener the button only dismisses. With a listener, only that listener runs,
        // and the dialog stays open unless the listener dismisses it.
        if (builder.okListener == null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.okListener.onClick(v);
                }
            });
        }

        if (builder.cancelListener == null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // Cancel dismisses first and then notifies the listener, so the listener sees an
            // already closed dialog.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    builder.cancelListener.onClick(v);
                }
            });
        }
        // The dialog is not shown here; the caller must call show() on it.
        return dialog;
    }

    /**
     * Each setter returns this, so calls can be chained before build(); the context is used for
     * the dialog itself and for the fallback string lookups.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String okText;
        private String cancelText;
        private View.OnClickListener okListener;
        private View.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every call builds a separate dialog, and those dialogs share this Builder's texts and
         * listeners.
         */
        public Dialog build() {
            return  new ActionDialog2().createDialog(this);
        }

        public Builder setOkListener(View.OnClickListener listener) {
            this.okListener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }
    }
}
