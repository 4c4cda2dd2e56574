/*
 * Shows a text in a title-less, cancellable popup; tapping the text copies that same text to the
 * clipboard and confirms with a toast.
 */
package net.melsatro.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;

public class CopyInfoDialog extends Dialog implements View.OnClickListener {
    private String text;
    private TextView textView;

    public CopyInfoDialog(Context context, String text) {
        super(context);

        // set vars
        this.text = text;

        // The title has to be removed before setContentView. The transparent window background
        // leaves only the layout's own drawing visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.global_show_sdk_info);
        setCancelable(true);

        textView = findViewById(R.id.tv_content);
        textView.setOnClickListener(this);
        textView.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v == textView) {
            try {
                // The clipboard and the toast use the SDK's current activity, not this dialog's
                // context. If that lookup fails, for example on a null activity, the catch below
                // turns the tap into a no-op.
                ClipboardManager clipboard = (ClipboardManager)
                        PlayOneSDK.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);

                Toast.makeText(PlayOneSDK.getInstance().getActivity(),
                        "đã coppy vào bộ nhớ tạm", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // copying is best effort; failures are ignored
            }
        }
    }
}
