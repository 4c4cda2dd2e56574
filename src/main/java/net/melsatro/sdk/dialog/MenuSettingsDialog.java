/*
 * Shows the account settings menu and routes each row to its next screen: account info or
 * activation, password change, events, policy, logout and contact us. onCreateView binds the rows
 * and reads AppConfig's server key. That key decides whether password change is enabled and
 * whether the account-info row becomes an activation prompt. onClick does the routing, and most
 * routes dismiss the menu before opening the next dialog. Policy opens on top of the menu, and
 * logout dismisses it only in its server callback. After the logout call returns, the callback
 * clears the local keys, may show the phone login form and notifies the host activity. As in the
 * other dialogs, newInstance and onDismiss set and clear the SDK's current dialog.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melsatro.sdk.ISDKListener;
import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;

public class MenuSettingsDialog extends BaseDialog implements View.OnClickListener {
    private ImageView backButton;
    private ImageView attentionIcon;
    private RelativeLayout accountInfoLayout;
    private RelativeLayout changePassLayout;
    private RelativeLayout eventListLayout;
    private RelativeLayout policyLayout;
    private RelativeLayout logoutLayout;
    private TextView contactUsView;
    private TextView accountInfoText;

    /**
     * Notice shown when account info is tapped with no network. An older notice still on screen is
     * dismissed before the new one is built.
     */
    private Dialog noticeDialog;

    /**
     * Registers the menu as PlayOneSDK's current dialog before it is shown; onDismiss clears it.
     */
    public static MenuSettingsDialog newInstance() {
        final MenuSettingsDialog menuSettingsDialog = new MenuSettingsDialog();
        PlayOneSDK.getInstance().setCurDlg(menuSettingsDialog);
        return menuSettingsDialog;
    }

    /**
     * Logout user in web server
     */
    private void logout() {
        // The callback ignores type, response and exception. Local keys are cleared and the host
        // is told about the logout even when the server call failed.
        UserApi.getInstance(getActivity()).logout(AppConfig.getInstance().getSessionKey(), new ApiCallback() {
            @Override
            public void onResult(String response, Exception exception, int type) {
                // saveKeys runs after clearKeys, so the cleared state is what gets stored.
                AppConfig.getInstance().clearKeys();
                AppConfig.getInstance().saveKeys();
                SessionInfo.getInstance().buildBundle().putString("info", "");
                // The menu closes only now, after the reply. It stays on screen while the logout
                // call is pending.
                dismiss();
                // When the logout_without_login_form flag is true, no login form appears after
                // logout.
                // The SDK's activity, as this menu may have been closed before the reply came.
                if (!PlayOneSDK.getInstance().getActivity().getResources().getBoolean(R.bool.logout_without_login_form))
                    LoginPhoneDialog.newInstance().show(PlayOneSDK.getInstance().getActivity().getFragmentManager(), "LoginPhoneDlg");
                ((ISDKListener) PlayOneSDK.getInstance().getActivity()).onLogout();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Open Account Info Dialog if has network, else open Notice Dialog
        if (v == accountInfoLayout) {
            // The menu closes before the network check. Without a network, the notice appears with
            // the menu already gone, and showIfEnabled() is called on the floating button manager
            // right after.
            dismiss();
            if (!WebUtils.isNetworkAvailable()) {
                if (noticeDialog != null && noticeDialog.isShowing())
                    noticeDialog.dismiss();
                noticeDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                        .setTitle(getActivity().getResources().getString(R.string.dlg_notice))
                        .setMessage(getActivity().getResources().getString(R.string.dlg_server_disconnect))
                        .setOkText(getActivity().getResources().getString(R.string.dlg_close))
                        .build();
                noticeDialog.show();
                PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
            } else {
                try {
                    // A server key equal to AppConfig.deviceType opens ActivateAccountDialog
                    // instead of AccountInfoDialog; both use the tag "MenuAccountInfoDlg".
                    if (AppConfig.getInstance().getServerKey().equals(AppConfig.deviceType)) {
                        ActivateAccountDialog activateAccountDialog = ActivateAccountDialog.newInstance();
                        activateAccountDialog.show(getFragmentManager(), "MenuAccountInfoDlg");
                    } else {
                        AccountInfoDialog accountInfoDialog = AccountInfoDialog.newInstance();
                        accountInfoDialog.show(getFragmentManager(), "MenuAccountInfoDlg");
                    }
                } catch (Exception e) {
                    // If reading or comparing the server key throws, for example a
                    // NullPointerException when it is null, AccountInfoDialog opens as the
                    // default.
                    AccountInfoDialog accountInfoDialog = AccountInfoDialog.newInstance();
                    accountInfoDialog.show(getFragmentManager(), "MenuAccountInfoDlg");
                }
            }
        } else if (v == changePassLayout) {
            dismiss();
            // Reached only when onCreateView gave the row a listener: for the default login type,
            // or when reading the key failed.
            ChangePassDialog changePassDialog = ChangePassDialog.newInstance();
            changePassDialog.show(getFragmentManager(), "MenuChangePassDlg");
        } else if (v == eventListLayout) {
            String title = getString(R.string.webview_event);
            // Events and contact us open only when session information exists and the link is
            // non-empty. Otherwise the tap is ignored and the menu stays.
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getEventLink())) {
                dismiss();
                String fullUrl = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getEventLink());
                // Events open with the web view controls shown (true); contact us opens without
                // them.
                WebUtils.showWebViewDialog(PlayOneSDK.getInstance().getActivity(), title, true, fullUrl);
            }
        } else if (v == policyLayout) {
            String title = PlayOneSDK.getInstance().getActivity().getString(R.string.menu_settings_policy_title);
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getPolicyLink())) {
                // The policy viewer opens over the menu without dismissing it. Its URL comes from
                // buildPolicyUrl, not buildWebViewUrl.
                RotatableWebViewDialog.newInstance(WebUtils.buildPolicyUrl(SessionInfo.getInstance().getInformation().getPolicyLink()),
                        title, true, "0").show(getActivity().getFragmentManager(), "WebViewFullScreenDlg");
            }
        } else if (v == logoutLayout) {
            // Dismissal and the next screen are handled inside logout's callback once the server
            // replies.
            logout();
        } else if (v == backButton) {
            // The close icon is held in backButton. It dismisses the menu and calls
            // showIfEnabled() on the floating button manager without opening another dialog.
            dismiss();
            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
        } else if (v == contactUsView) {
            String title = getString(R.string.webview_contact_us);
            if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                dismiss();
                String fullUrl = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getSupportLink());
                WebUtils.showWebViewDialog(getActivity(), title, false, fullUrl);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_menu_settings, container, false);
        backButton = view.findViewById(R.id.menu_settings_iv_close);
        accountInfoLayout = view.findViewById(R.id.menu_settings_rl_account_info);
        changePassLayout = view.findViewById(R.id.menu_settings_rl_change_pass);
        eventListLayout = view.findViewById(R.id.menu_settings_rl_event_list);
        policyLayout = view.findViewById(R.id.menu_settings_rl_policy);
        logoutLayout = view.findViewById(R.id.menu_settings_rl_logout);
        contactUsView = view.findViewById(R.id.menu_settings_tv_contact_us);
        attentionIcon = view.findViewById(R.id.menu_settings_iv_attention);
        accountInfoText = view.findViewById(R.id.menu_settings_tv_account_info);

        backButton.setOnClickListener(this);
        accountInfoLayout.setOnClickListener(this);
        eventListLayout.setOnClickListener(this);
        policyLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        contactUsView.setOnClickListener(this);
        // Change Pass is only enabled for the normal login type
        try {
            // Only a server key equal to AppConfig.defaultType gets a click listener on the
            // change-password row.
            if (AppConfig.getInstance().getServerKey().equals(AppConfig.defaultType)) {
                changePassLayout.setOnClickListener(this);
            } else {
                // Any other key leaves the row without a listener and fades it to 20% opacity, so
                // taps on it do nothing.
                changePassLayout.setAlpha(0.2f);
                // Unactivated account, show attention sign.
                if (AppConfig.getInstance().getServerKey().equals(AppConfig.deviceType)) {
                    // The device login type also shows the attention icon and relabels the
                    // account-info row as an activation prompt.
                    attentionIcon.setVisibility(View.VISIBLE);
                    accountInfoText.setText(getString(R.string.menu_settings_activate_account));
                }
            }
        } catch (Exception e) {
            // If reading or comparing the key fails, the row falls back to enabled.
            changePassLayout.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the current-dialog reference set in newInstance, however the menu was closed.
        PlayOneSDK.getInstance().setCurDlg(null);
    }
}
