/*
 * Shows the signed-in account's name, email and id in a menu dialog, fetching them from the server
 * each time the view is built. The factory registers the new dialog as the SDK's current dialog
 * and onDismiss clears it, so instances should come from newInstance. onCreateView binds the views
 * and starts loadAccountInfo, whose callback either fills the text views or shows the server's
 * message in an alert. Clicks lead back to the settings menu, close to the floating button, or
 * open the support page in a web view over the SDK's activity.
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

/**
 * Dialog account info view
 */
public class AccountInfoDialog extends BaseDialog implements View.OnClickListener {

    // region Parameter
    private ImageView backButton;
    private ImageView closeButton;
    private TextView usernameView;
    private TextView emailView;
    private TextView idView;
    private TextView contactUsView;

    /**
     * The one alert this dialog owns: before a new one is built, a showing one is dismissed, so
     * alerts from repeated replies never stack.
     */
    private Dialog currentAlert;
    // endregion

    // region Factory
    public static AccountInfoDialog newInstance() {
        AccountInfoDialog dialog = new AccountInfoDialog();
        // Registered as current before it is shown; onDismiss sets it back to null whichever way
        // the dialog closes.
        PlayOneSDK.getInstance().setCurDlg(dialog);
        return dialog;
    }
    // endregion

    // region Listener
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // This dialog is dismissed first, so the settings menu replaces it rather than opening
            // on top of it.
            dismiss();
            MenuSettingsDialog.newInstance().show(getFragmentManager(), "MenuSettingsDlg");
        } else if (v == closeButton) {
            dismiss();
            // Closing the menu brings the floating button back, if it is enabled.
            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
        } else if (v == contactUsView) {
            String title = getString(R.string.webview_contact_us);
            // With no session information or an empty support link, the click does nothing and the
            // dialog stays open.
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                dismiss();
                String url = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getSupportLink());
                WebUtils.showWebViewDialog(PlayOneSDK.getInstance().getActivity(), title, false, url);
            }
        }
    }
    // endregion

    // region Override
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be requested before the window gets its content, which is why
        // this comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_menu_account_info, container, false);

        backButton = view.findViewById(R.id.menu_account_info_iv_back);
        closeButton = view.findViewById(R.id.menu_account_info_iv_close);
        usernameView = view.findViewById(R.id.menu_account_info_tv_username);
        emailView = view.findViewById(R.id.menu_account_info_tv_email);
        idView = view.findViewById(R.id.menu_account_info_tv_id);
        contactUsView = view.findViewById(R.id.menu_account_info_tv_contact_us);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        contactUsView.setOnClickListener(this);

        // The request is sent every time the view is built. Until the reply arrives, the text
        // views show whatever the layout holds.
        loadAccountInfo();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PlayOneSDK.getInstance().setCurDlg(null);
    }
    // endregion

    // region Private Method
    private void loadAccountInfo() {
        UserApi.getInstance(getActivity()).getUserInfo(AppConfig.getInstance().getSessionKey(), new ApiCallback() {
            @Override
            public void onResult(String response, Exception ex, int type) {
                // Closed before the reply came: there is nothing left to show it in.
                if (!isAdded()) return;
                // For type 1 the body is parsed with Gson. For type 2 only the exception is
                // logged. Any other type is ignored.
                switch (type) {
                    case 1: {
                        ApiResponse data = ApiResponse.gson.fromJson(response, ApiResponse.class);
                        // Only code 500020 is read as user data, and a null data object leaves the
                        // views as they were. Every other code shows the server's message in the
                        // shared alert.
                        switch (data.getCode()) {
                            case 500020: {
                                UserInfoModel info = data.getData(UserInfoModel.class);
                                if (info != null) {
                                    usernameView.setText(info.getAccount());
                                    emailView.setText(info.getEmail());
                                    idView.setText(info.getAccountId());
                                }
                            }
                            break;
                            default: {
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
                        DebugLog.logException(ex, "getInfo fail");
                    }
                    break;
                }
            }
        });
    }
    // endregion
}
