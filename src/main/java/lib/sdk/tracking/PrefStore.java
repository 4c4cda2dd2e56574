/*
 * Stores string values for the tracker in a private SharedPreferences file. The preferences are
 * opened from Tracking's activity on first use, so Tracking.onCreate must have run before any read
 * or write.
 */
package lib.sdk.tracking;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    private final static String PREFS_NAME = "lib.sdk.tk.Tracking";
    public final static String GA_ID_KEY = "GA_ID";
    public final static String TRACK_ID_KEY = "TRACK_ID";

    private static SharedPreferences prefs;

    public static void ensurePrefs() {
        if (prefs == null) {
            prefs = Tracking.instance().getActivity().
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Remove the key
     */
    public static void removeKey(String key) {
        ensurePrefs();

        try {
            prefs.edit().remove(key).apply();
            Log.debug("remove key = " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns "" for a missing key and when reading throws.
     */
    public static String readString(String key){
        ensurePrefs();

        String sr = "";
        try {
            sr = prefs.getString(key, "");
        } catch (Exception e) {
            Log.error("Load SharedPreference error");
        }
        return sr;
    }

    /**
     * apply updates the in-memory values at once and writes them to disk in the background.
     */
    public static void writeString(String key, String data){
        ensurePrefs();

        prefs.edit().putString(key, data).apply();
    }
}
