package net.melsatro.sdk.dialog;

import android.app.DialogFragment;

/**
 * The SDK's own dialogs: each one registers itself with PlayOneSDK.setCurDlg in newInstance and
 * clears it in onDismiss.
 */
public abstract class BaseDialog extends DialogFragment {
}
