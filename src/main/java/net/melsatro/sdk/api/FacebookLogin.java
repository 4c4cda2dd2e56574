/*
 * Wraps the Facebook Login SDK. logIn creates a fresh CallbackManager, requests the read
 * permissions listed in a resource string and registers the caller's callback. The host activity
 * must forward onActivityResult here so the login result reaches that manager.
 */
package net.melsatro.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;

public class FacebookLogin {

    /**
     * Shared across calls and replaced on every logIn; it is null until logIn has run at least
     * once.
     */
    private static CallbackManager callbackManager;

    public static void logOut() {
        FacebookSdk.clearLoggingBehaviors();
        LoginManager.getInstance().logOut();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // facebook
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void logIn(Activity activity, FacebookCallback<LoginResult> callback) {
        callbackManager = CallbackManager.Factory.create();
        String value = PlayOneSDK.getInstance().getActivity().getString(R.string.facebook_permissions);
        if (!TextUtils.isEmpty(value)) {
            // Comma-separated with no trimming, so "email,public_profile" becomes two permissions
            // while " email" would keep its leading space.
            String tempList[] = value.split(",");
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(tempList));
        } else {
            // An empty resource still starts login, asking for a list with one empty permission
            // name.
            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(""));
        }
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

}
