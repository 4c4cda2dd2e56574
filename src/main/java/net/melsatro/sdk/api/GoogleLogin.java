/*
 * Runs Google Sign-In through PlayOneSDK's GoogleApiClient. signIn stores the callback and starts
 * the sign-in activity with request code 10000. onActivityResult picks up that result and
 * exchanges the account email for an OAuth token on a background thread. The token is then passed
 * to the stored callback on the main thread.
 */
package net.melsatro.sdk.api;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.core.DebugLog;

public class GoogleLogin {

    /**
     * Set by signIn and read in onActivityResult, so only the most recent caller is notified.
     */
    private static SignInCallback callback;

    public interface SignInCallback {
        void onToken(String token);

        void onError(Throwable throwable);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 must match the request code used in signIn.
        if (requestCode == 10000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed sign-in result triggers no callback at all.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    // GoogleAuthUtil.getToken blocks, so the email-to-token exchange runs on the
                    // thread pool instead of the main thread.
                    new TokenTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getEmail());
                } else {
                    callback.onError(null);
                }
            }
        }
    }

    public static void signOut(ResultCallback<Status> callback) {
        // Signs out only when the client exists and is connected; otherwise the callback is never
        // invoked.
        if (PlayOneSDK.getInstance().getGoogleApiClient() != null && PlayOneSDK.getInstance().getGoogleApiClient().isConnected()) {
            Auth.GoogleSignInApi.signOut(PlayOneSDK.getInstance().getGoogleApiClient()).setResultCallback(callback);
        }
    }

    public static void signIn(SignInCallback signInCallback) {
        callback = signInCallback;
        Intent signIn = Auth.GoogleSignInApi.getSignInIntent(PlayOneSDK.getInstance().getGoogleApiClient());
        PlayOneSDK.getInstance().getActivity().startActivityForResult(signIn, 10000);
    }

    private static class TokenTask extends AsyncTask<String, Void, String> {
        /**
         * Static, so each new TokenTask overwrites the callback for every task still running.
         */
        private static SignInCallback callback;

        public TokenTask(SignInCallback signInCallback) {
            callback = signInCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            String token = null;
            // Any failure is only logged and null is returned, so onToken can receive a null
            // token; onError is only used when the account is missing.
            try {
                token = GoogleAuthUtil.getToken(PlayOneSDK.getInstance().getActivity(), accountName, "oauth2:profile email");
            } catch (Exception e) {
                DebugLog.logException(e, "get Google Plus access token error!");
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            callback.onToken(token);
        }
    }
}
