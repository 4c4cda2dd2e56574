/*
 * Static helpers that return the device id, the app's version name and the total RAM, each read
 * fresh from the platform on every call.
 */
package lib.sdk.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device facts that PhoneInformation and Tracking read.
 */
public class DeviceUtils {
    /**
     * The ANDROID_ID ("0" when missing). It is the "deviceId" field and the prefix of the track id.
     */
    public static String getDeviceId(Context context) {
        // A new PhoneInformation is built on each call, and nothing is cached.
        return new PhoneInformation(context).getAndroidId();
    }

    /**
     * The app's versionName, or "" when the package can't be read.
     */
    public static String getClientVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Log here is this package's own logger with an error method. android.util.Log is not
            // imported.
            Log.error("getClientVersion Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Total RAM in bytes; 0 when the platform does not report it (the caller then omits "ram").
     */
    public static long getTotalRam(Context context) {
        // getMemoryInfo fills this object in place, and totalMem is read from it afterwards.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}
