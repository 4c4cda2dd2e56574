// Stand-in for the Facebook SDK's LoginManager: starts the Intent "stub.facebook.LOGIN" for a result; the answer's extras carry the account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    public static LoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Nothing is held between logins.
     */
    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored; Facebook's asks for them on its login screen.
        activity.startActivityForResult(new Intent("stub.facebook.LOGIN"), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    /**
     * RESULT_OK with extra "token" (and "id", "name") -> onSuccess; RESULT_OK without a token -> onError; else onCancel.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("token");
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException("No access token"));
                } else {
                    // Facebook's LoginManager also makes the new token the current AccessToken;
                    // nothing here does.
                    callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra("id"), data.getStringExtra("name"))));
                }
                return true;
            }
        });
    }

    private static class InstanceHolder {
        private static LoginManager instance = new LoginManager();
    }
}
