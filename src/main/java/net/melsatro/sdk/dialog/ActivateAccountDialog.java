/*
 * Lets the user attach a username, password and email to the account already in use, sending them
 * with the current session key after local checks pass. The account key is shown above the form.
 * submitActivation runs its checks in a fixed order and stops at the first failure, reporting it
 * through the single currentAlert. Only a form that passes every check reaches mapAccount. On the
 * accepted reply code, the returned account replaces four AppConfig keys, saveKeys and
 * WebUtils.notifyLogin are called, and an alert is shown whose OK button also closes this dialog.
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
import net.melsatro.sdk.model.UserInfoModel;

public class ActivateAccountDialog extends BaseDialog implements View.OnClickListener {

    // region Parameter
    private ImageView backButton;
    private ImageView closeButton;
    private TextView contactUsView;
    private TextView idView;
    private Button confirmButton;
    private EditText usernameField;
    private EditText passwordField;
    private EditText repasswordField;
    private EditText emailField;

    /**
     * The one alert this dialog owns. Each validation path dismisses a showing alert before
     * replacing it, so a second tap on confirm does not stack alerts.
     */
    private Dialog currentAlert;
    // endregion

    // region Factory
    public static ActivateAccountDialog newInstance() {
        ActivateAccountDialog dialog = new ActivateAccountDialog();
        // Registered as current before it is shown; onDismiss clears it again.
        PlayOneSDK.getInstance().setCurDlg(dialog);
        return dialog;
    }
    // endregion

    // region Listener
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // Dismissed before the settings menu opens, so the menu takes its place rather than
            // covering it.
            dismiss();
            MenuSettingsDialog.newInstance().show(getFragmentManager(), "MenuSettingsDlg");
        } else if (v == closeButton) {
            dismiss();
            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
        } else if (v == confirmButton) {
            // Both validation and the network request start here; nothing is sent if any check
            // fails.
            submitActivation();
        } else if (v == contactUsView) {
            String title = getString(R.string.webview_contact_us);
            // With no session information or an empty support link, the click is ignored and the
            // dialog stays open.
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                dismiss();
                // The support link goes through the signed-URL builder and opens in a web view
                // with the type value 20.
                String url = WebUtils.buildSignedUrlWithPlatform(SessionInfo.getInstance().getInformation().getSupportLink());
                WebUtils.showWebViewDialogWithType(PlayOneSDK.getInstance().getActivity(), title, false, url, 20);
            }
        }
    }
    // endregion

    // region Override
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the window gets its content, so it precedes inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_menu_activate_account, container, false);

        backButton = view.findViewById(R.id.menu_activate_account_iv_back);
        closeButton = view.findViewById(R.id.menu_activate_account_iv_close);
        confirmButton = view.findViewById(R.id.menu_activate_account_btn_confirm);
        usernameField = view.findViewById(R.id.menu_activate_account_et_username);
        passwordField = view.findViewById(R.id.menu_activate_account_et_password);
        repasswordField = view.findViewById(R.id.menu_activate_account_et_repassword);
        emailField = view.findViewById(R.id.menu_activate_account_et_email);
        contactUsView = view.findViewById(R.id.menu_activate_account_tv_contact_us);
        idView = view.findViewById(R.id.menu_activate_account_et_value_id);
        // Concatenation hands setText a String form of the account key. The field is only filled
        // here and is not read back by submitActivation.
        idView.setText("" + AppConfig.getInstance().getAccountKey());

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        contactUsView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the current-dialog slot that newInstance filled.
        PlayOneSDK.getInstance().setCurDlg(null);
    }
    // endregion

    // region Private Method
    private boolean isValidEmail(String target){
        return (!TextUtils.isEmpty(target) && target.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+"));
    }
    private void submitActivation() {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String repassword = repasswordField.getText().toString();
        final String email = emailField.getText().toString();

        // All four fields must be non-empty; otherwise only the empty-data alert in the else
        // branch is shown and no other check runs.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(repassword) && !TextUtils.isEmpty(email)) {
            // The checks run in order (password length, username length, match, email), and the
            // first failure wins. With a 7-character password and a 5-character username, only the
            // password message appears.
            if(password.length() < 8) {
                if (currentAlert != null && currentAlert.isShowing()) {
                    currentAlert.dismiss();
                }
                currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                        .setTitle(getString(R.string.dlg_notice)).setMessage(getString(R.string.dlg_password_length))
                        .setOkText(getString(R.string.dlg_close)).build();
                currentAlert.show();
                return;
            }
            if(username.length() < 8) {
                if (currentAlert != null && currentAlert.isShowing()) {
                    currentAlert.dismiss();
                }
                currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                        .setTitle(getString(R.string.dlg_notice)).setMessage(getString(R.string.dlg_username_length))
                        .setOkText(getString(R.string.dlg_close)).build();
                currentAlert.show();
                return;
            }
            // The comparison is exact and case-sensitive, so "Secret123" and "secret123" fail
            // here.
            if(!repassword.equals(password)) {
                if (currentAlert != null && currentAlert.isShowing()) {
                    currentAlert.dismiss();
                }
                currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                        .setTitle(getString(R.string.dlg_notice)).setMessage(getString(R.string.dlg_password_not_match))
                        .setOkText(getString(R.string.dlg_close)).build();
                currentAlert.show();
                return;
            }
            if(!isValidEmail(email)){
                if (currentAlert != null && currentAlert.isShowing()) {
                    currentAlert.dismiss();
                }
                currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                        .setTitle(getString(R.string.dlg_notice)).setMessage(getString(R.string.dlg_invalid_email))
                        .setOkText(getString(R.string.dlg_close)).build();
                currentAlert.show();
                return;
            }

            // Only the session key and the three form values are sent; the retype field serves
            // just the local match check.
            UserApi.getInstance(getActivity()).mapAccount(AppConfig.getInstance().getSessionKey(), username, password, email, new ApiCallback() {
                @Override
                public void onResult(String response, Exception ex, int type) {
                    // For type 1 the reply body is parsed. For type 2 only the exception is
                    // logged, with no alert. Other types are ignored.
                    switch (type) {
                        case 1: {
                            ApiResponse data = ApiResponse.gson.fromJson(response, ApiResponse.class);
                            switch (data.getCode()) {
                                // Code 500060 with non-null data is the only path that changes
                                // stored keys. With null data, nothing is stored and no alert
                                // appears.
                                case 500060: {
                                    UserInfoModel account = data.getData(UserInfoModel.class);
                                    if (account != null) {
                                        // From the reply, the account, id, email and type go into
                                        // the device, account, app and server keys in that order,
                                        // and saveKeys is called once all four are set.
                                        AppConfig.getInstance().setDeviceKey(account.getAccount());
                                        AppConfig.getInstance().setAccountKey(account.getAccountId());
                                        AppConfig.getInstance().setAppKey(account.getEmail());
                                        AppConfig.getInstance().setServerKey(account.getType());
                                        AppConfig.getInstance().saveKeys();
                                        // The keys are saved and notifyLogin runs even when the
                                        // dialog has already gone, because the attachment check
                                        // comes after them.
                                        WebUtils.notifyLogin();
                                        // Closed before the reply came: there is nothing left to show it in.
                                        if (!isAdded()) return;
                                        currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                                                .setTitle(getString(R.string.dlg_notice)).setMessage(data.getMessage())
                                                .setOkText(getString(R.string.dlg_close)).setOkListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dismiss();
                                                        PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
                                                    }
                                                }).build();
                                        currentAlert.show();
                                    }
                                }
                                break;
                                default: {
                                    // Same guard as the success path, since getActivity and
                                    // getString need the fragment to be attached.
                                    if (!isAdded()) return;
                                    if (currentAlert != null && currentAlert.isShowing()) {
                                        currentAlert.dismiss();
                                    }
                                    currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.dlg_notice)).setMessage(data.getMessage())
                                            .setOkText(getString(R.string.dlg_close)).build();
                                    currentAlert.show();
                                }
                                break;
                            }
                        }
                        break;
                        case 2: {
                            // A failed request only writes to the debug log; the form keeps its
                            // input, so the user can tap confirm again.
                            DebugLog.logException(ex, "register fail");
                        }
                        break;
                    }
                }
            });
        } else {
            if (currentAlert != null && currentAlert.isShowing()) {
                currentAlert.dismiss();
            }
            currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice)).setMessage(getString(R.string.dlg_empty_data))
                    .setOkText(getString(R.string.dlg_close)).build();
            currentAlert.show();
        }

    }

    // endregion
}
