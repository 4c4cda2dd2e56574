/*
 * Registers a new account from a username, password and email form. It calls UserApi.register
 * directly, or, when the show_captcha resource is true, hands the values to CaptchaDialog instead.
 * Values set on the public username, password and email members before the view is built prefill
 * the form. submitRegistration checks the form in a fixed order, then enforces a registration cap
 * whose count is kept in preferences. A successful register call raises that count, stores the new
 * account's keys in AppConfig, closes the dialog and brings back the floating button.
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
import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.AccountModel;

public class LoginRegistrationDialog extends BaseDialog implements View.OnClickListener {

    // region Parameter
    private ImageView backButton;
    private Button confirmButton;
    private EditText usernameField;
    private EditText passwordField;
    private EditText repasswordField;
    private EditText emailField;
    private TextView contactUsView;

    /**
     * The one alert this dialog owns. Each path that shows an alert dismisses a showing one first,
     * so repeated taps on confirm do not stack alerts.
     */
    private Dialog currentAlert;

    /**
     * Count of accepted registrations. It is read from preferences in submitRegistration and
     * written back after each accepted register call; this class does not change it when
     * registration goes through CaptchaDialog.
     */
    int registerCount;
    /**
     * These three are read only in onCreateView, so they must be set before the view is built to
     * prefill the form. Null leaves a field as the layout has it.
     */
    public String username;
    public String password;
    public String email;
    // endregion

    // region Factory
    public static LoginRegistrationDialog newInstance() {
        LoginRegistrationDialog dialog = new LoginRegistrationDialog();
        // Registered as current before it is shown; onDismiss clears it.
        PlayOneSDK.getInstance().setCurDlg(dialog);
        return dialog;
    }
    // endregion

    // region Listener
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            dismiss();
            // Back leads to the phone login dialog, shown through the activity's fragment manager
            // once this one is dismissed.
            LoginPhoneDialog.newInstance().show(getActivity().getFragmentManager(), "LoginPhoneDlg");
        } else if (v == confirmButton) {
            submitRegistration();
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
        // Must come before the window gets content, so it precedes inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_login_registration, container, false);

        backButton = view.findViewById(R.id.login_registration_iv_back);
        confirmButton = view.findViewById(R.id.login_registration_btn_confirm);
        usernameField = view.findViewById(R.id.login_registration_et_username);
        passwordField = view.findViewById(R.id.login_registration_et_password);
        repasswordField = view.findViewById(R.id.login_registration_et_repassword);
        emailField = view.findViewById(R.id.login_registration_et_email);
        contactUsView = view.findViewById(R.id.login_registration_tv_contact_us);

        if(username != null) {
            usernameField.setText(username);
        }
        if(password != null) {
            // Filling the retype field too lets a prefilled form pass the match check without
            // retyping.
            passwordField.setText(password);
            repasswordField.setText(password);
        }
        if(email != null) {
            emailField.setText(email);
        }

        backButton.setOnClickListener(this);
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
    private boolean isValidEmail(String target) {
        return (!TextUtils.isEmpty(target) && target.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+"));
    }

    private void submitRegistration() {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String repassword = repasswordField.getText().toString();
        final String email = emailField.getText().toString();

        // All four fields must be non-empty; otherwise only the empty-data alert at the end is
        // shown.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(repassword) && !TextUtils.isEmpty(email)) {
            // The first failing check wins, in this order: password length, username length,
            // match, email. A 12-character username with a 6-character password only reports the
            // password.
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
            // The comparison is exact and case-sensitive.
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
            // "13" is the preference key of the stored registration count
            registerCount = PrefUtils.getInt("13");
            // The cap comes from a string resource and is parsed only when it has text.
            String registerUsage = getResources().getString(R.string.limit_register_count);
            // A stored -1 is reset to 0 and written back, so the comparison below starts from a
            // real count.
            if (registerCount == -1) {
                registerCount = 0;
                PrefUtils.putInt("13", registerCount);
            }
            if (!registerUsage.equals("")) {
                try {
                    // Example: with a cap of "3", a stored count of 3 stops here with the limit
                    // alert. A count of 2 lets the request go on, and an accepted reply raises it
                    // to 3.
                    if (registerCount >= Integer.parseInt(registerUsage)) {
                        if (currentAlert != null && currentAlert.isShowing()) {
                            currentAlert.dismiss();
                        }
                        currentAlert = new AlertDialog.AlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.limit_register_title)).setMessage(getString(R.string.limit_register_description))
                                .setOkText(getString(R.string.dlg_close)).build();
                        currentAlert.show();
                        return;
                    }
                } catch (Exception e) {
                    // a limit that is not a number applies no limit
                }
            }

            // When true, this dialog closes and only passes the three values to CaptchaDialog. No
            // request is sent from here and registerCount is not raised.
            boolean isCaptchaEnabled = getActivity().getResources().getBoolean(R.bool.show_captcha);
            if (isCaptchaEnabled) {
                dismiss();
                CaptchaDialog dialogCaptcha = CaptchaDialog.newInstance();
                dialogCaptcha.userName = username;
                dialogCaptcha.password = password;
                dialogCaptcha.email = email;
                dialogCaptcha.show(getFragmentManager(), "CaptchaDlg");
            } else {
                    // Sends the form values alone, with no session key.
                    UserApi.getInstance(getActivity()).register(username, password, email, new ApiCallback() {
                        @Override
                        public void onResult(String response, Exception ex, int type) {
                            // For type 1 the reply body is parsed. For type 2 only the exception
                            // is logged, with no alert. Other types are ignored.
                            switch (type) {
                                case 1: {
                                    ApiResponse data = ApiResponse.gson.fromJson(response, ApiResponse.class);
                                    switch (data.getCode()) {
                                        // Code 500002 is the only accepted code. Even then, a null
                                        // account returns without counting, storing or showing
                                        // anything.
                                        case 500002: {
                                            AccountModel account = data.getData(AccountModel.class);
                                            if (account == null)
                                                return;
                                            // The pre-increment writes the new total, so a
                                            // rejected or failed request never raises the stored
                                            // count.
                                            PrefUtils.putInt("13", ++registerCount);
                                            // The typed username, password and email go into the
                                            // device, telco and app keys. The id, access token and
                                            // type come from the reply, and saveKeys is called
                                            // after all six are set.
                                            AppConfig.getInstance().setDeviceKey(username);
                                            AppConfig.getInstance().setAccountKey(account.getAccountId());
                                            AppConfig.getInstance().setSessionKey(account.getAccessToken());
                                            AppConfig.getInstance().setTelcoKey(password);
                                            AppConfig.getInstance().setAppKey(email);
                                            AppConfig.getInstance().setServerKey(account.getType());
                                            AppConfig.getInstance().saveKeys();
                                            // The dialog closes and the floating button returns
                                            // before notifyLogin runs.
                                            dismiss();
                                            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
                                            WebUtils.notifyLogin();
                                        }
                                        break;
                                        default: {
                                            // Closed before the reply came: there is nothing left to show it in.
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
                                    // A failed request only writes to the debug log; the form
                                    // keeps its input for another try.
                                    DebugLog.logException(ex, "register fail");
                                }
                                break;
                            }
                        }
                    });
                }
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
