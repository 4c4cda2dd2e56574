/*
 * User account endpoints built on ApiRequest, using the secretkey_id resource and the graph base
 * URL from SessionInfo. Each method packs its form fields into a Bundle and passes an endpoint
 * path to sendRequest or sendRequestSilently. Passwords are always MD5-hashed through
 * SecurityUtils before being put in the bundle. getInstance sets the shared activity field before
 * returning the single instance.
 */
package net.melsatro.sdk.api;

import android.app.Activity;
import android.os.Bundle;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.SessionInfo;

import vn.sdk.lib.SecurityUtils;

public class UserApi extends ApiRequest {

    private UserApi() {
        // The key resource is passed as read, whereas DomainGetter decrypts the same resource
        // before use.
        super(
                PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.secretkey_id),
                SessionInfo.getInstance().getDomain().getGraphUrl()
        );
    }

    /**
     * Resets the shared activity to PlayOneSDK's current activity on every call.
     */
    public static UserApi getInstance() {
        activity = PlayOneSDK.getInstance().getActivity();
        return UserApiHolder.instance;
    }

    /**
     * Overrides the shared activity with the given one for calls made afterwards.
     */
    public static UserApi getInstance(Activity act) {
        activity = act;
        return UserApiHolder.instance;
    }

    /**
     * Both the mapping password and the login passwords below are hashed with MD5 before sending.
     */
    public void mapAccount(String access_token, String user_id, String password_mapping, String email_mapping, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        bundle.putString("account", user_id);
        bundle.putString("password", SecurityUtils.getMD5(password_mapping));
        bundle.putString("email", email_mapping);
        this.sendRequestSilently("user/mapping_account/", bundle, true, callback);
    }

    public void register(String user_id, String password, String email, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("account", user_id);
        bundle.putString("password", SecurityUtils.getMD5(password));
        bundle.putString("email", email);
        this.sendRequestSilently("user/register/", bundle, true, callback);
    }

    public void authorize(String user_id, String password, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("account", user_id);
        bundle.putString("password", SecurityUtils.getMD5(password));
        this.sendRequestSilently("user/authorize/", bundle, true, callback);
    }

    public void authorizeFacebook(String fb_access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("fb_access_token", fb_access_token);
        this.sendRequestSilently("user/authorize_facebook/", bundle, true, callback);
    }

    /**
     * Sends no form fields; a null bundle is passed straight to sendRequestSilently.
     */
    public void requestInformation(ApiCallback callback) {
        this.sendRequestSilently("init/information/", null, true, callback);
    }

    /**
     * Both the new and old passwords are hashed, so the server compares hashes.
     */
    public void changePassword(String access_token, String new_password, String old_password, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        bundle.putString("new_password", SecurityUtils.getMD5(new_password));
        bundle.putString("old_password", SecurityUtils.getMD5(old_password));
        this.sendRequest("user/change_password/", bundle, true, callback);
    }

    /**
     * Unlike the path-based calls, this one routes by the control and func fields inside the
     * bundle through sendBundleRequest.
     */
    public void sendActivity(String access_token, String fingerprint, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("control", "ck");
        bundle.putString("func", "activity");
        bundle.putString("access_token", access_token);
        bundle.putString("fd", fingerprint);
        this.sendBundleRequest(bundle, callback, false);
    }

    public void authorizeGoogle(String gg_access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("gg_access_token", gg_access_token);
        this.sendRequestSilently("user/authorize_google/", bundle, true, callback);
    }

    /**
     * Takes no token or credentials of its own; it passes a null bundle with false as the third
     * argument.
     */
    public void loginSso(ApiCallback callback) {
        this.sendRequestSilently("user/sso/", null, false, callback);
    }

    public void updateChannel(String channel, String referrer, String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("channel", channel);
        bundle.putString("referrer", referrer);
        bundle.putString("access_token", access_token);
        this.sendRequestSilently("user/update_channel/", bundle, true, callback);
    }

    /**
     * Passes false as the third argument, as loginSso does, unlike most other calls here.
     */
    public void updateDeviceInfo(String sd, String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("sd", sd);
        bundle.putString("access_token", access_token);
        this.sendRequestSilently("user/update_device_info/", bundle, false, callback);
    }

    public void getUserInfo(String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        this.sendRequest("user/get_info/", bundle, true, callback);
    }

    /**
     * This path has no trailing slash, unlike the other user endpoints.
     */
    public void registerQuickly(ApiCallback callback) {
        this.sendRequestSilently("user/register_quickly", null, true, callback);
    }

    public void logout(String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        this.sendRequestSilently("user/logout/", bundle, true, callback);
    }

    public void verifyAccessToken(String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        this.sendRequest("user/verify_access_token/", bundle, true, callback);
    }

    /**
     * The instance is built on the first getInstance call, so the graph URL in SessionInfo at that
     * moment is the one passed to ApiRequest.
     */
    private static class UserApiHolder {
        private static UserApi instance = new UserApi();
    }

}
