/*
 * Static access to the SDK activity's SharedPreferences, loaded lazily on the first call from
 * PlayOneSDK's current activity. Strings are encrypted with a key from the secretkey_id resource
 * before they are stored and decrypted when read. Getters catch read errors and return defaults:
 * "" for strings, false for booleans, -1 for ints. Any call needs PlayOneSDK to already hold an
 * activity.
 */
package net.melsatro.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;

import vn.sdk.lib.SecurityUtils;

public class PrefUtils {
    /**
     * Both fields are set once by init() and stay tied to the activity present on first use.
     */
    private static SharedPreferences preferences = null;
    private static String secretKey;

    private static void init() {
        // The null check loads the preferences and the key together, so secretKey is set whenever
        // preferences is.
        if (preferences == null) {
            preferences = PlayOneSDK
                    .getInstance()
                    .getActivity()
                    .getPreferences(Context.MODE_APPEND);
            secretKey = PlayOneSDK
                    .getInstance()
                    .getActivity()
                    .getString(R.string.secretkey_id);
        }
    }

    public static void remove(String key) {
        init();
        try {
            // apply() writes in the background; exceptions are printed rather than thrown, so
            // remove never fails the caller.
            preferences.edit().remove(key).apply();
            Log.d("PrefUtils", "remove key = " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putInt(String k, int v) {
        init();
        preferences.edit().putInt(k, v).apply();
    }

    public static void putBoolean(String k, Boolean v) {
        init();
        // v is unboxed here, so a null Boolean throws NullPointerException; the put methods have
        // no try/catch.
        preferences.edit().putBoolean(k, v).apply();
    }

    public static void putEncryptedString(String k, String v) {
        init();
        preferences.edit().putString(k, SecurityUtils.encrypt(secretKey, v)).apply();
    }

    public static String getDecryptedString(String k) {
        init();
        String res = "";
        try {
            // A missing or empty value returns "" without decrypting. A decryption failure is
            // logged and also yields "".
            if (!TextUtils.isEmpty(preferences.getString(k, ""))) {
                res = SecurityUtils.decrypt(secretKey, preferences.getString(k, ""));
            }
        } catch (Exception e) {
            DebugLog.logException(e, "Load SharedPreference error");
        }
        return res;
    }

    public static boolean getBoolean(String k) {
        init();
        boolean res = false;
        try {
            res = preferences.getBoolean(k, false);
        } catch (Exception e) {
            DebugLog.logException(e, "Load SharedPreference error");
        }
        return res;
    }

    public static int getInt(String k) {
        init();
        // -1 stands for both a missing key and a read error, so a stored -1 cannot be told apart
        // from either.
        int res = -1;
        try {
            res = preferences.getInt(k, -1);
        } catch (Exception e) {
            DebugLog.logException(e, "Load SharedPreference error");
        }
        return res;
    }
}
