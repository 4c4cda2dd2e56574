// Stand-in for Play services' Auth: Google sign-in through the Intent "stub.google.SIGN_IN"; the answer's extras "email", "token" carry the account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("stub.google.SIGN_IN");
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // Nothing is cleared and the result is complete at once; Play services' signs out
            // asynchronously.
            return new PendingResult<Status>(new Status());
        }

        /**
         * Success when the Intent carries "email" and "token"; GoogleAuthUtil.getToken then gives that token for the account.
         */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra("email");
            String token = data == null ? null : data.getStringExtra("token");
            if (email == null || token == null) {
                return new GoogleSignInResult(null);
            }
            GoogleAuthUtil.putToken(email, token);
            return new GoogleSignInResult(new GoogleSignInAccount(email));
        }
    };

    private Auth() {
    }
}
