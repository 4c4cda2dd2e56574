/*
 * Runs the captcha step of registration: onCreateView builds a math puzzle image, and a correct
 * answer sends the stored userName, password and email to the register call. A success reply saves
 * the returned account and session values, closes the dialog, shows the floating button and
 * notifies the web layer. A server error shows the server's message, then reopens registration
 * with the same details. A wrong answer replaces the puzzle and shows a notice. Back, close and
 * contact-us leave for other dialogs. newInstance and onDismiss keep the SDK's current-dialog
 * record in step with this dialog.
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
import android.widget.RelativeLayout;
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
import net.melsatro.sdk.ui.captcha.Captcha;
import net.melsatro.sdk.ui.captcha.MathCaptcha;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.AccountModel;

public class CaptchaDialog extends BaseDialog implements View.OnClickListener {
    private Button reloadButton, submitButton;
    private ImageView questionImage, backButton, closeButton;
    private Captcha captcha;
    private EditText answerField;
    private TextView contactUsText;
    /**
     * Holds the latest notice popup, so a server error can close an earlier popup before it shows
     * its own.
     */
    private Dialog messageDialog;

    /**
     * Set by the caller before the dialog is shown; they are sent to the register call and copied
     * back into LoginRegistrationDialog on every way back, so the form keeps its values.
     */
    public String userName, password;
    public String email;

    int retryCount;

    /**
     * Records the new dialog as the SDK's current dialog; onDismiss clears that record, so every
     * exit path has to go through dismiss.
     */
    public static CaptchaDialog newInstance() {
        CaptchaDialog dialog = new CaptchaDialog();
        PlayOneSDK.getInstance().setCurDlg(dialog);

        return dialog;
    }

    private void submitCaptcha() {
        // The typed text must equal the trimmed answer exactly: if the answer string is "12",
        // typing "12" passes but " 12" does not. Only a match reaches the network.
        if (answerField.getText().toString().equals(captcha.getAnswer().trim())) {
            // call register api
            UserApi.getInstance(getActivity()).register(userName, password, email, new ApiCallback() {
                @Override
                public void onResult(String response, Exception e, int type) {
                    // Type 1 carries a response body to parse; type 2 carries an exception, which
                    // is only logged, so the dialog stays open with no message.
                    switch (type) {
                        case 1:
                            ApiResponse apiResponse = ApiResponse.gson.fromJson(response, ApiResponse.class);

                            // process response
                            switch (apiResponse.getCode()) {
                                // Only reply code 500002 is treated as success; every other code
                                // falls to default and shows the server's own message.
                                case 500002:
                                    AccountModel accountModel = apiResponse.getData(AccountModel.class);
                                    // With a null data payload this branch does nothing: the
                                    // dialog stays open and no popup appears.
                                    if (accountModel != null) {
                                        // Adds one to the count kept under pref key "13" for each
                                        // account registered here.
                                        PrefUtils.putInt("13", PrefUtils.getInt("13") + 1);
                                        // save session info
                                        AppConfig.getInstance().setDeviceKey(userName);
                                        AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                        AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                        AppConfig.getInstance().setTelcoKey(password);
                                        AppConfig.getInstance().setAppKey(email);
                                        AppConfig.getInstance().setServerKey(accountModel.getType());
                                        AppConfig.getInstance().saveKeys();

                                        // close dialog
                                        dismiss();
                                        // show floating button
                                        PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();

                                        // CALL NOTIFY TO SERVER WEBVIEW
                                        WebUtils.notifyLogin();
                                    }
                                    break;
                                default:
                                    // Closed before the reply came: there is nothing left to show it in.
                                    if (!isAdded()) return;
                                    // hide popup if open
                                    if (messageDialog != null && messageDialog.isShowing()) {
                                        messageDialog.dismiss();
                                    }

                                    // show error message
                                    messageDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.dlg_notice))
                                            .setMessage(apiResponse.getMessage())
                                            .setOkText(getString(R.string.dlg_close))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // hide captcha
                                                    dismiss();

                                                    // go back to register
                                                    LoginRegistrationDialog loginDialog =
                                                            LoginRegistrationDialog.newInstance();
                                                    loginDialog.username = userName;
                                                    loginDialog.password = password;
                                                    loginDialog.email = email;
                                                    loginDialog.show(getFragmentManager(), "LoginRegistrationDlg");
                                                }
                                            }).build();
                                    messageDialog.show();
                                    break;
                            }
                            break;
                        case 2:
                            // log debug
                            DebugLog.logException(e, "register fail");
                            break;
                    }
                }
            });
        } else {
            // show captcha error
            // renew captcha
            captcha = new MathCaptcha(300, 100, MathCaptcha.Mode.PLUS_MINUS_MULTIPLY);
            questionImage.setImageBitmap(captcha.getBitmap());
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                    captcha.width * 2, captcha.height * 2);
            questionImage.setLayoutParams(imgParams);
            // clear answer
            answerField.getText().clear();

            // show error popup
            messageDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice))
                    .setMessage(getString(R.string.captcha_check_error))
                    .setOkText(getString(R.string.dlg_close))
                    .build();
            // This popup has no OK listener, unlike the server-error popup, so closing it leaves
            // the captcha dialog open with the new question.
            messageDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves all five controls, so the clicked view is matched by identity.
        if (v == backButton) {
            // go back to register
            dismiss();

            LoginRegistrationDialog loginDialog =
                    LoginRegistrationDialog.newInstance();
            loginDialog.username = userName;
            loginDialog.password = password;
            loginDialog.email = email;
            loginDialog.show(getFragmentManager(), "LoginRegistrationDlg");
        } else if (v == closeButton) {
            // go back to login
            dismiss();

            // Close drops the registration flow and opens the phone login dialog, without passing
            // on the entered details.
            LoginPhoneDialog.newInstance().show(getActivity().getFragmentManager(), "LoginPhoneDlg");
        } else if (v == submitButton) {
            // submit captcha
            submitCaptcha();
        } else if (v == reloadButton) {
            // renew captcha
            captcha = new MathCaptcha(300, 100, MathCaptcha.Mode.PLUS_MINUS_MULTIPLY);
            questionImage.setImageBitmap(captcha.getBitmap());
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                    captcha.width * 2, captcha.height * 2);
            questionImage.setLayoutParams(imgParams);
            // clear answer
            answerField.getText().clear();
        } else {
            if (v == contactUsText) {
                // get description
                String caption = getString(R.string.webview_contact_us);
                // check session active
                if (SessionInfo.getInstance().getInformation() == null ||
                        TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                    return;
                }
                // close dialog
                dismiss();
                // generate url
                String url = WebUtils.buildSignedUrlWithPlatform(
                        SessionInfo.getInstance().getInformation().getSupportLink());
                // open webview dialog
                WebUtils.showWebViewDialogWithType(PlayOneSDK.getInstance().getActivity(), caption,
                        false, url, 20);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Window features must be requested before the dialog window gets its content, which is
        // why this is the first step.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Bind layout
        final View view = inflater.inflate(R.layout.dialog_captcha, container, false);

        // Bind layout resources
        backButton = view.findViewById(R.id.captcha_iv_back);
        closeButton = view.findViewById(R.id.captcha_iv_close);
        questionImage = view.findViewById(R.id.captcha_iv_question);
        reloadButton = view.findViewById(R.id.captcha_btn_reload);
        submitButton = view.findViewById(R.id.captcha_btn_submit);
        answerField = view.findViewById(R.id.captcha_et_answer);
        // This id must exist in the dialog_captcha layout; otherwise findViewById returns null and
        // setting its listener below throws.
        contactUsText = view.findViewById(R.id.login_registration_tv_contact_us);

        // set captcha
        captcha = new MathCaptcha(300, 100, MathCaptcha.Mode.PLUS_MINUS_MULTIPLY);
        questionImage.setImageBitmap(captcha.getBitmap());
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                captcha.width * 2, captcha.height * 2);
        questionImage.setLayoutParams(imgParams);

        // Button listeners here.
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        contactUsText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Clears the record that newInstance set, whichever path closed the dialog.
        PlayOneSDK.getInstance().setCurDlg(null);
    }
}
