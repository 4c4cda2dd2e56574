/*
 * Shows the login form as a dialog fragment and sends each button to one of four sign-in paths:
 * username and password, a Facebook token, a Google token, or quick guest registration. Each path
 * ends in a UserApi call whose callback parses an ApiResponse. On that path's own success code,
 * the callback stores the account id, session token and server type in AppConfig, saves them,
 * dismisses the form, hides the floating button and notifies login. Any other code shows a notice
 * through the single `dialog` field. Most actions are gated by the SDK-wide policy flag in
 * PlayOneSDK, and while it is off they show the policy prompt instead. newInstance registers the
 * fragment as the SDK's current dialog and onDismiss clears it again.
 */
package net.melsatro.sdk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.SdkConfig;
import net.melsatro.sdk.api.FacebookLogin;
import net.melsatro.sdk.api.GoogleLogin;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.core.ActionDialog;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.DeviceInfo;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.AccountModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves every control, so onClick tells them apart by comparing the clicked
 * view with the fields that onCreateView fills.
 */
public class LoginPhoneDialog extends BaseDialog implements View.OnClickListener {

    private EditText etUsername;
    private EditText etPassword;
    private TextView tvForgetPass;
    private TextView tvPolicy;
    private ImageView policyCheckBox;
    private Button btnRegister;
    private Button btnConfirm;
    private Button btnPlayNow;
    private ImageView fbButton;
    private ImageView ggButton;
    private ImageView closeButton;
    private ImageView policyCheckIcon;
    private ImageView contactUsButton;
    private RelativeLayout playNowLayout;
    /**
     * Read from a resource boolean in onCreateView; it can only switch the close button on, never
     * off.
     */
    private boolean showCloseButton;
    /**
     * Read from a resource boolean in onCreateView; when false, the play-now layout is hidden.
     */
    private boolean registerQuickly;
    /**
     * Holds the one notice dialog this form owns; every error path closes the previous notice
     * before building a new one into this field, so notices never stack.
     */
    private Dialog dialog;

    /**
     * Registers the new fragment as the SDK's current dialog before the caller shows it; onDismiss
     * sets that back to null, so the pair brackets the fragment's time on screen.
     */
    public static LoginPhoneDialog newInstance() {
        LoginPhoneDialog loginDialog = new LoginPhoneDialog();
        PlayOneSDK.getInstance().setCurDlg(loginDialog);
        return loginDialog;
    }

    /**
     * Using access token to authorize Facebook
     *
     * @param token String
     */
    private void loginWithFacebookToken(final String token) {
        // Sends the Facebook access token obtained in startFacebookLogin to the server; only the
        // code 500030 is treated as success here, and each token path checks its own code.
        UserApi.getInstance(getActivity()).authorizeFacebook(token, new ApiCallback() {
            @Override
            public void onResult(String json, Exception error, int type) {
                // Type 1 is handled as a reply carrying a JSON body and type 2 as a failure
                // carrying error; any other type value falls through and does nothing.
                switch (type) {
                    case 1: {
                        // The body is parsed with the shared Gson instance before the code is
                        // read, so the switch below always works on the parsed response.
                        ApiResponse response = ApiResponse.gson.fromJson(json, ApiResponse.class);
                        switch (response.getCode()) {
                            case 500030: {
                                // If the success code arrives without account data, none of the
                                // branches run, so the form stays open and no message is shown.
                                AccountModel accountModel = response.getData(AccountModel.class);
                                if (accountModel != null) {
                                    AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                    AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                    AppConfig.getInstance().setServerKey(accountModel.getType());
                                    // saveKeys runs last, after the three setters, so the values
                                    // it persists include the new account, session and server
                                    // type.
                                    AppConfig.getInstance().saveKeys();
                                    //Authorize success -> Remove login dialog
                                    dismiss();
                                    //Hide floating button
                                    PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                                    //Notify login
                                    WebUtils.notifyLogin();

                                }
                            }
                            break;
                            default: {
                                // Closed before the reply came: there is nothing left to show it in.
                                if (!isAdded()) return;
                                // Closing any visible notice first keeps at most one on screen
                                // before the field is overwritten.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setTitle(getString(R.string.dlg_notice))
                                        .setMessage(response.getMessage())
                                        .setOkText(getString(R.string.dlg_close))
                                        .build();
                                dialog.show();
                            }
                            break;
                        }
                    }
                    break;
                    case 2: {
                        // A transport failure is only logged; the form stays open and the user
                        // sees no message.
                        DebugLog.logException(error, "authorize facebook fail");
                    }
                    break;
                }
            }
        });
    }

    /**
     * Start authorize
     */
    private void loginWithAccount() {
        // Both fields are read at click time, and the captured values are reused inside the
        // callback.
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        // TextUtils.isEmpty only rejects null or zero length, so a username or password made of
        // spaces still reaches the server.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // The callback keeps references to username and password, which are stored below if
            // the server accepts them.
            UserApi.getInstance(getActivity()).authorize(username, password, new ApiCallback() {
                @Override
                public void onResult(String json, Exception error, int type) {
                    switch (type) {
                        case 1: {
                            ApiResponse response = ApiResponse.gson.fromJson(json, ApiResponse.class);
                            switch (response.getCode()) {
                                // The success code 500000 is checked only on this
                                // username-and-password path.
                                case 500000: {
                                    AccountModel accountModel = response.getData(AccountModel.class);
                                    if (accountModel != null) {
                                        // Unlike the token paths, this one also stores the typed
                                        // username as the device key and the password as the telco
                                        // key, so five values are written before saveKeys.
                                        AppConfig.getInstance().setDeviceKey(username);
                                        AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                        AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                        AppConfig.getInstance().setTelcoKey(password);
                                        AppConfig.getInstance().setServerKey(accountModel.getType());
                                        AppConfig.getInstance().saveKeys();
                                        //Authorize success -> Remove login dialog
                                        dismiss();
                                        //Hide floating button
                                        PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                                        //Notify login
                                        WebUtils.notifyLogin();
                                    }
                                }
                                break;
                                default: {
                                    // This uses the same guard as the Facebook path: once the
                                    // fragment is no longer attached, getString and getActivity
                                    // have nothing to work with, so the callback stops here.
                                    if (!isAdded()) return;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                            .setTitle(getString(R.string.dlg_notice))
                                            .setMessage(response.getMessage())
                                            .setOkText(getString(R.string.dlg_close))
                                            .build();
                                    dialog.show();
                                }
                                break;
                            }
                        }
                        break;
                        case 2: {
                            DebugLog.logException(error, "authorize fail");
                        }
                        break;
                    }
                }
            });

        } else {
            // Reached straight from a click when either field is empty, with no server call; the
            // notice uses the empty-data message instead of a server message.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.dlg_notice))
                    .setMessage(getString(R.string.dlg_empty_data))
                    .setOkText(getString(R.string.dlg_close))
                    .build();
            dialog.show();
        }
    }

    /**
     * Using access token to authorize Google
     *
     * @param token String
     */
    private void loginWithGoogleToken(final String token) {
        // Sends the Google access token obtained in startGoogleLogin to the server; its success
        // code is 500032.
        UserApi.getInstance(getActivity()).authorizeGoogle(token, new ApiCallback() {
            @Override
            public void onResult(String json, Exception error, int type) {
                switch (type) {
                    case 1: {
                        ApiResponse response = ApiResponse.gson.fromJson(json, ApiResponse.class);
                        // The error branch below matches the other token path: it checks
                        // attachment, replaces any open notice, and shows the server's message
                        // with a close button.
                        switch (response.getCode()) {
                            case 500032: {
                                AccountModel accountModel = response.getData(AccountModel.class);
                                if (accountModel != null) {
                                    AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                    AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                    AppConfig.getInstance().setServerKey(accountModel.getType());
                                    AppConfig.getInstance().saveKeys();
                                    //Authorize success -> Remove login dialog
                                    dismiss();
                                    //Hide floating button
                                    PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                                    //Notify login
                                    WebUtils.notifyLogin();

                                }
                            }
                            break;
                            default: {
                                if (!isAdded()) return;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setTitle(getString(R.string.dlg_notice))
                                        .setMessage(response.getMessage())
                                        .setOkText(getString(R.string.dlg_close))
                                        .build();
                                dialog.show();
                            }
                            break;
                        }
                    }
                    break;
                    case 2: {
                        // As on the other paths, a transport failure is logged and not shown.
                        DebugLog.logException(error, "authorize google fail");
                    }
                    break;
                }
            }
        });
    }

    /**
     * Start Facebook
     */
    private void startFacebookLogin() {
        // logOut runs before logIn so each press starts the Facebook sign-in from a logged-out
        // state.
        FacebookLogin.logOut();
        FacebookLogin.logIn(getActivity(), new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A successful Facebook login does not reach the server directly; a Graph "me"
                // request fetches the profile first, and only its callback hands the token on.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // If the profile request fails, the token is never sent to the
                                // server, so the user stays on the form with only a log entry.
                                if (response.getError() != null) {
                                    DebugLog.logException(response.getError().getException(), "Get Facebook profile error");
                                } else {
                                    try {
                                        //Set user data into local key
                                        AppConfig.getInstance().setDataKey(loginResult.getAccessToken().getToken());
                                        AppConfig.getInstance().setUserAgentKey(object.getString("name"));
                                        AppConfig.getInstance().setChannelKey(object.getString("id"));
                                        //Using access token to authorize.
                                        loginWithFacebookToken(loginResult.getAccessToken().getToken());
                                    } catch (JSONException e) {
                                        DebugLog.logException(e, "Parse Json fail");
                                    }
                                }
                            }
                        });
                // The request runs asynchronously, so onSuccess returns at once and the profile
                // callback fires later.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login is only logged; the form remains as it was.
                DebugLog.logError("Login Facebook >>> cancel");
            }

            @Override
            public void onError(FacebookException e) {
                DebugLog.logException(e, "Login Facebook fail");
            }
        });
    }

    /**
     * Start Google
     */
    private void startGoogleLogin() {
        // signIn is started from inside the sign-out callback, so it waits for sign-out to finish;
        // the status is ignored, so sign-in starts whether or not sign-out succeeded.
        GoogleLogin.signOut(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                GoogleLogin.signIn(new GoogleLogin.SignInCallback() {
                    @Override
                    public void onToken(String googleAccessToken) {
                        DebugLog.logWarning("Google Plus access token received");
                        // The token is passed unchanged to the server authorization; the log line
                        // does not include the token itself.
                        loginWithGoogleToken(googleAccessToken);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            }
        });
    }

    /**
     * Register quickly as a guest
     */
    private void loginAsGuest() {
        // Guest registration sends no user input; its success code is 500034.
        UserApi.getInstance(getActivity())
                .registerQuickly(new ApiCallback() {
                    @Override
                    public void onResult(String json, Exception error, int type) {
                        switch (type) {
                            case 1: {
                                // This is the only path where success code, failure code and
                                // transport failure all produce a visible notice, and each notice
                                // uses the retry label.
                                ApiResponse response = ApiResponse.gson.fromJson(json, ApiResponse.class);
                                switch (response.getCode()) {
                                    case 500034: {
                                        AccountModel accountModel = response.getData(AccountModel.class);
                                        // Unlike the other paths, a success code without account
                                        // data is not silent: it shows the server message in a
                                        // notice.
                                        if (accountModel != null) {
                                            AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                            AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                            AppConfig.getInstance().setServerKey(accountModel.getType());
                                            AppConfig.getInstance().saveKeys();
                                            //Authorize success -> Remove login dialog
                                            dismiss();
                                            //Hide floating button
                                            PlayOneSDK.getInstance().getFloatingButtonManager().hide();
                                            //Notify login
                                            WebUtils.notifyLogin();
                                        } else {
                                            if (!isAdded()) return;
                                            // Here the old notice is dismissed whenever the field
                                            // is set, without the isShowing check used elsewhere.
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                                    .setTitle(getActivity().getString(R.string.dlg_notice))
                                                    .setMessage(response.getMessage())
                                                    .setOkText(getActivity().getString(R.string.dlg_retry))
                                                    .build();
                                            dialog.show();
                                        }
                                    }
                                    break;
                                    default: {
                                        if (!isAdded()) return;
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                                .setTitle(getActivity().getString(R.string.dlg_notice))
                                                .setMessage(response.getMessage())
                                                .setOkText(getActivity().getString(R.string.dlg_retry))
                                                .build();
                                        dialog.show();
                                    }
                                    break;
                                }
                            }
                            break;
                            // A transport failure shows the exception's message together with an
                            // OK listener, the only notice in this file that wires its button to
                            // an action.
                            case 2: {
                                if (!isAdded()) return;
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setTitle(getActivity().getString(R.string.dlg_notice))
                                        .setMessage(error.getMessage())
                                        .setOkText(getActivity().getString(R.string.dlg_retry))
                                        .setOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //Try to register quickly.
                                                loginAsGuest();
                                            }
                                        })
                                        .build();
                                dialog.show();
                            }
                            break;
                        }
                    }
                });
    }

    /**
     * Shown whenever a gated action is tapped while the policy flag is off. Every caller checks
     * that first, so the toggle on OK turns the flag on, which matches making the check icon
     * visible. The tapped action does not resume; the user has to press it again. This dialog is
     * not kept in the `dialog` field, so it does not replace an open notice.
     */
    private void showPolicyDialog() {
        new ActionDialog.ActionDialogBuilder(getActivity())
                .setTitle(getString(R.string.dlg_notice))
                .setMessage(getString(R.string.dlg_policy))
                .setOkText(getString(R.string.dlg_ok))
                .setCancelText(getString(R.string.dlg_cancel))
                .setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag lives in PlayOneSDK, not in this fragment, so accepting here
                        // also counts for later instances of the form.
                        PlayOneSDK.getInstance().toggleCheckPolicy();
                        policyCheckIcon.setVisibility(View.VISIBLE);
                    }
                })
                .build()
                .show();
    }

    @Override
    public void onClick(View v) {
        // Registration, confirm, forgot password, Facebook, Google and play-now are all gated by
        // the policy flag; contact-us, the policy link, the checkbox and close are not.
        if (v == btnRegister) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                //Display register form and remove current form
                dismiss();
                LoginRegistrationDialog.newInstance()
                        .show(getActivity().getFragmentManager(),
                                "LoginRegistrationDlg");
            }
        } else if (v == btnConfirm) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                String username = etUsername.getText().toString();
                // When the policy is accepted, the exact username 123456789101112 opens an info
                // dialog instead of logging in, and the password is ignored. The dialog lists the
                // cached device id, API key, channel, language and SDK version; an empty API key
                // or channel is shown as "empty".
                if (username.equals("123456789101112")) {
                    String sdkVersion = PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.sdk_ver);
                    String content = "Device id : " + DeviceInfo.getInstance().getCachedDeviceId() + "\n"
                            + "Channel: " + (TextUtils.isEmpty(SdkConfig.getInstance().getApiKey()) ? "empty" : SdkConfig.getInstance().getApiKey()) + "\n"
                            + "Channel Config : " + (TextUtils.isEmpty(SdkConfig.getInstance().getChannel()) ? "empty" : SdkConfig.getInstance().getChannel()) + "\n"
                            + "Language : " + SdkConfig.getInstance().getLanguage() + "\n"
                            + "SDKVersion : " + sdkVersion;
                    // The info dialog is built from the activity window's context and shown on top
                    // of the login form, which stays open.
                    CopyInfoDialog copyInfoDialog = new CopyInfoDialog(getActivity().getWindow().getContext(), content);
                    copyInfoDialog.show();
                } else {
                    loginWithAccount();
                }
            }
        } else if (v == tvForgetPass) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                //Display forget password form
                String title = getString(R.string.webview_forget_pass);
                // Nothing happens unless session information exists and its forgot-password link
                // is non-empty; in that case the click is silently ignored and the form stays
                // open.
                if (SessionInfo.getInstance().getInformation() != null) {
                    if (!TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getForgetPassLink())) {
                        dismiss();
                        // The link is signed by WebUtils before use. The web view is opened on
                        // PlayOneSDK's activity, not through this fragment's manager, because the
                        // form has just been dismissed.
                        String forgetPasswordUrl = WebUtils.buildSignedUrlWithPlatform(SessionInfo.getInstance().getInformation().getForgetPassLink());
                        WebUtils.showWebViewDialogWithType(PlayOneSDK.getInstance().getActivity(), title, false, forgetPasswordUrl, 10);
                    }
                }
            }
        } else if (v == contactUsButton) {
            //Display contact us form
            String title = getString(R.string.webview_contact_us);
            // Contact-us works without the policy flag, but like forgot password it needs session
            // information with a non-empty support link and closes the form before opening the
            // page.
            if (SessionInfo.getInstance().getInformation() != null) {
                if (!TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                    dismiss();
                    String contactUsUrl = WebUtils.buildSignedUrlWithPlatform(SessionInfo.getInstance().getInformation().getSupportLink());
                    WebUtils.showWebViewDialogWithType(PlayOneSDK.getInstance().getActivity(), title, false, contactUsUrl, 10);
                }
            }
        } else if (v == policyCheckBox) {
            // The icon is set from the flag before it is toggled, so it ends up showing the new
            // state: with the flag off, the icon becomes visible and the toggle then turns the
            // flag on.
            if (PlayOneSDK.getInstance().isCheckPolicy()) {
                policyCheckIcon.setVisibility(View.GONE);
            } else {
                policyCheckIcon.setVisibility(View.VISIBLE);
            }
            PlayOneSDK.getInstance().toggleCheckPolicy();
        } else if (v == tvPolicy) {
            // The policy page can be read without accepting it, and the form is not dismissed, so
            // the page opens above it.
            String title = PlayOneSDK.getInstance().getActivity().getString(R.string.login_phone_policy_title);

            if (SessionInfo.getInstance().getInformation() != null) {
                if (!TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getPolicyLink())) {

                    // The policy link goes through buildPolicyUrl rather than the signing helper
                    // used for the support and forgot-password links, and the page opens in a
                    // full-screen dialog fragment.
                    RotatableWebViewDialog.newInstance(WebUtils.buildPolicyUrl(SessionInfo.getInstance().getInformation().getPolicyLink()), title, true, "0")
                            .show(getActivity().getFragmentManager(), "WebViewFullScreenDlg");
                }
            }

        } else if (v == fbButton) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                startFacebookLogin();
            }
        } else if (v == ggButton) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                startGoogleLogin();
            }
        } else if (v == playNowLayout
                || v == btnPlayNow) {
            if (!PlayOneSDK.getInstance().isCheckPolicy()) {
                showPolicyDialog();
            } else {
                //Try to register quickly.
                loginAsGuest();
            }
        } else if (v == closeButton) {
            // The close button is visible only when showCloseButton is true, and tapping it
            // dismisses the form without signing in.
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the layout is inflated, since a window feature can
        // only be requested before content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_login_phone, container, false);
        // Both resource booleans are read on every view creation, so the resources in use decide
        // whether the play-now entry and the close button appear.
        registerQuickly = getResources().getBoolean(R.bool.register_quickly);
        showCloseButton = getResources().getBoolean(R.bool.close_button_login_form);
        btnRegister = rootView.findViewById(R.id.login_phone_btn_register);
        btnConfirm = rootView.findViewById(R.id.login_phone_btn_confirm);
        etUsername = rootView.findViewById(R.id.login_phone_et_username);
        etPassword = rootView.findViewById(R.id.login_phone_et_password);
        tvForgetPass = rootView.findViewById(R.id.login_phone_tv_forget_pass);
        contactUsButton = rootView.findViewById(R.id.login_phone_iv_contact_us);
        tvPolicy = rootView.findViewById(R.id.login_phone_tv_policy);
        policyCheckBox = rootView.findViewById(R.id.login_phone_iv_check_box);
        policyCheckIcon = rootView.findViewById(R.id.login_phone_iv_item_check_box);
        fbButton = rootView.findViewById(R.id.login_phone_iv_fb);
        ggButton = rootView.findViewById(R.id.login_phone_iv_gg);
        playNowLayout = rootView.findViewById(R.id.login_phone_rl_play_now);
        btnPlayNow = rootView.findViewById(R.id.login_phone_btn_play_now);
        closeButton = rootView.findViewById(R.id.login_phone_iv_close);
        // Every control is sent to this fragment's onClick, which is why onClick dispatches by
        // view identity.
        btnRegister.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        tvForgetPass.setOnClickListener(this);
        contactUsButton.setOnClickListener(this);
        policyCheckBox.setOnClickListener(this);
        tvPolicy.setOnClickListener(this);
        fbButton.setOnClickListener(this);
        ggButton.setOnClickListener(this);
        playNowLayout.setOnClickListener(this);
        btnPlayNow.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The initial icon state mirrors the SDK-wide flag, so an earlier acceptance is still
        // shown when a new instance of the form opens.
        if (PlayOneSDK.getInstance().isCheckPolicy()) {
            policyCheckIcon.setVisibility(View.VISIBLE);
        } else {
            policyCheckIcon.setVisibility(View.GONE);
        }

        // Only the surrounding layout is hidden here; the click listeners stay attached
        // regardless.
        if (!registerQuickly) {
            playNowLayout.setVisibility(View.GONE);
        }

        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parameter shadows the `dialog` field: it is the fragment's own dialog, not the
        // notice. After the base class handles the dismissal, the SDK's current-dialog reference
        // set in newInstance is cleared.
        super.onDismiss(dialog);
        PlayOneSDK.getInstance().setCurDlg(null);
    }
}
