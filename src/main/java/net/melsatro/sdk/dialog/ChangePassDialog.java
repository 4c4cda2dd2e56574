/*
 * Lets a signed-in user change their account password from a dialog opened from the settings menu.
 * onCreateView inflates the form and sends every tap to onClick. The change button runs
 * changePassword, which checks the three fields locally and only then sends the session key, new
 * password and old password to UserApi. The reply is shown in a single notice held in
 * noticeDialog, and a success code leads back to MenuSettingsDialog. newInstance registers the
 * dialog as the SDK's current dialog and onDismiss clears it, so instances should come from
 * newInstance.
 */
package net.melsatro.sdk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;

public class ChangePassDialog extends BaseDialog implements View.OnClickListener {
    private ImageView backButton;
    private ImageView closeButton;
    private EditText oldPassEdit;
    private EditText newPassEdit;
    private EditText repeatPassEdit;
    private Button changeButton;
    private TextView contactUsView;

    /**
     * The one notice on screen. Each new notice first dismisses the previous one if it is still
     * showing, so notices never stack.
     */
    private Dialog noticeDialog;

    /**
     * Registers the new instance with PlayOneSDK before it is shown; onDismiss clears that
     * reference again.
     */
    public static ChangePassDialog newInstance() {
        final ChangePassDialog changePassDialog = new ChangePassDialog();
        PlayOneSDK.getInstance().setCurDlg(changePassDialog);
        return changePassDialog;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: any empty field, then the new
     * password's length, then whether the repeat matches. New "abc1234" with repeat "abc1234"
     * fails on length (7 < 8). New "abc12345" with repeat "abc1234" passes length and fails on the
     * match. Only input that passes all three reaches the server.
     */
    private void changePassword() {
        String oldPass = oldPassEdit.getText().toString();
        String newPass = newPassEdit.getText().toString();
        String repeatPass = repeatPassEdit.getText().toString();
        if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(repeatPass)) {
            if (noticeDialog != null && noticeDialog.isShowing())
                noticeDialog.dismiss();
            noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice))
                    .setMessage(getString(R.string.dlg_empty_data))
                    .setOkText(getString(R.string.dlg_close))
                    .build();
            noticeDialog.show();
            // Returning here stops the length check from also firing on an empty new password and
            // replacing this notice.
            return;
        }
        // Check Password too short
        if (newPassEdit.getText().length() < 8) {
            if (noticeDialog != null && noticeDialog.isShowing())
                noticeDialog.dismiss();
            noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice))
                    .setMessage(getString(R.string.dlg_password_length))
                    .setOkText(getString(R.string.dlg_close))
                    .build();
            noticeDialog.show();
        }
        // Check Password & re-Password not match
        else if (!repeatPass.equals(newPass)) {
            if (noticeDialog != null && noticeDialog.isShowing())
                noticeDialog.dismiss();
            noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice))
                    .setMessage(getString(R.string.dlg_password_not_match))
                    .setOkText(getString(R.string.dlg_close))
                    .build();
            noticeDialog.show();
        }
        // Update New password to server
        else {
            // Arguments go in the order session key, new password, old password. The result comes
            // back later through the callback, so the dialog may already be gone by then.
            UserApi.getInstance(getActivity()).changePassword(AppConfig.getInstance().getSessionKey(), newPass, oldPass, new ApiCallback() {
                @Override
                public void onResult(final String response, final Exception exception, final int type) {
                    // Closed before the reply came: there is nothing left to show it in.
                    if (!isAdded()) return;
                    // Types other than 1 and 2 fall through the switch, and no notice is
                    // shown.
                    switch (type) {
                        // Request failed
                        case 2: {
                            // A failed request is only logged. The user sees no notice, and the
                            // form keeps what was typed.
                            DebugLog.logException(exception, "getInfo fail");
                        }
                        break;
                        // Response received
                        case 1: {
                            // The body is parsed with the shared Gson instance, and only its code
                            // field picks the branch below.
                            ApiResponse apiResponse = ApiResponse.gson.fromJson(response, ApiResponse.class);
                            switch (apiResponse.getCode()) {
                                // On OK, go back to the settings menu
                                case 500022: {
                                    if (noticeDialog != null && noticeDialog.isShowing())
                                        noticeDialog.dismiss();
                                    // The server's own message is shown. The settings menu opens
                                    // only when the user taps OK on this notice, not when the
                                    // reply arrives.
                                    noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.dlg_notice))
                                            .setMessage(apiResponse.getMessage())
                                            .setOkText(getString(R.string.dlg_close))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Here dismiss() closes the password dialog itself;
                                                    // the settings menu is then shown through the
                                                    // activity's fragment manager.
                                                    dismiss();
                                                    MenuSettingsDialog settingsDialog = MenuSettingsDialog.newInstance();
                                                    settingsDialog.show(getActivity().getFragmentManager(), "MenuSettingsDlg");
                                                }
                                            })
                                            .build();
                                    noticeDialog.show();
                                }
                                break;
                                // Every other code shows the server's message and leaves the form
                                // open, so the user can edit the fields and try again.
                                default: {
                                    if (noticeDialog != null && noticeDialog.isShowing())
                                        noticeDialog.dismiss();
                                    noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.dlg_notice))
                                            .setMessage(apiResponse.getMessage())
                                            .setOkText(getString(R.string.dlg_close))
                                            .build();
                                    noticeDialog.show();
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Back returns to the settings menu. Close dismisses the dialog and calls showIfEnabled() on the
        // floating button manager.
        if (v == backButton) {
            dismiss();
            MenuSettingsDialog settingsDialog = MenuSettingsDialog.newInstance();
            settingsDialog.show(getFragmentManager(), "MenuSettingsDlg");
        } else if (v == closeButton) {
            dismiss();
            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
        } else if (v == contactUsView) {
            // Contact us acts only when session information has a non-empty support link.
            // Otherwise the tap does nothing and this dialog stays open.
            String title = getString(R.string.webview_contact_us);
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                dismiss();
                // The support link is turned into the full web view URL by WebUtils. The web view
                // dialog is then opened on the SDK's activity.
                String fullUrl = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getSupportLink());
                WebUtils.showWebViewDialog(PlayOneSDK.getInstance().getActivity(), title, false, fullUrl);
            }
        } else if (v == changeButton) {
            // The only way into the password checks and the server call.
            changePassword();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // The title bar must be removed before the window gets its content, which DialogFragment
        // adds after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_menu_change_pass, container, false);
        backButton = view.findViewById(R.id.menu_change_pass_iv_back);
        closeButton = view.findViewById(R.id.menu_change_pass_iv_close);
        oldPassEdit = view.findViewById(R.id.menu_change_pass_et_old_pass);
        newPassEdit = view.findViewById(R.id.menu_change_pass_et_new_pass);
        repeatPassEdit = view.findViewById(R.id.menu_change_pass_et_repeat_new_pass);
        changeButton = view.findViewById(R.id.menu_change_pass_btn_change);
        contactUsView = view.findViewById(R.id.menu_change_pass_tv_contact_us);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The change button gets its listener unconditionally here. The settings menu decides
        // elsewhere whether this dialog can be reached at all.
        changeButton.setOnClickListener(this);
        contactUsView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the current-dialog reference set in newInstance, whichever button closed the
        // dialog.
        PlayOneSDK.getInstance().setCurDlg(null);
    }
}
