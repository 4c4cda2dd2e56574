// Stand-in for vn.sdk.lib's MD: reads this device's facts into a fingerprint (fD) and a record sealed with the key (sD).
package vn.sdk.lib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public class MD {

    /**
     * Answers on the caller's thread with DIExt JSON {"fD": MD5 of the record, "sD": the record encrypted with key}.
     */
    public static void getDI(Context context, String key, boolean flag, ResultListener listener) {
        try {
            JSONObject record = new JSONObject();
            record.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            record.put("model", Build.MODEL);
            record.put("manufacturer", Build.MANUFACTURER);
            record.put("package", context.getPackageName());
            JSONObject di = new JSONObject();
            di.put("fD", SecurityUtils.getMD5(record.toString()));
            di.put("sD", SecurityUtils.encrypt(key, record.toString()));
            listener.onSuccess(di.toString());
        } catch (Exception e) {
            listener.onFail(e.toString());
        }
    }
}
