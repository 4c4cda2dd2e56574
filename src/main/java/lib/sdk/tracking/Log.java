/*
 * Writes to the Android log under Tracking.TAG. Debug lines appear only after Tracking.enableLog,
 * but errors are always written.
 */
package lib.sdk.tracking;

public class Log {
    public static void debug(String m){
        if(Tracking.instance().isEnableLog())
            android.util.Log.d(Tracking.TAG, m);
    }
    public static void error(String m){
        android.util.Log.e(Tracking.TAG, m);
    }

}
