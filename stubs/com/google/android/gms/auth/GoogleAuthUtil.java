// Stand-in for Play services' GoogleAuthUtil: gives the token the last sign-in result carried for the account.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /**
     * Stand-in only: kept by the sign-in stand-in (Auth) for the account it signed in.
     */
    public static void putToken(String accountName, String token) {
        tokens.put(accountName, token);
    }

    /**
     * null when no sign-in carried a token for the account.
     */
    public static String getToken(Context context, String accountName, String scope) {
        // scope is ignored; Play services' fetches a token for it and throws instead of returning
        // null.
        return tokens.get(accountName);
    }
}
