/*
 * Fetches the server clock from the graph URL's ntp/time endpoint and stores the difference from
 * the device clock, in seconds, in SessionInfo. A syncing flag drops calls made while a request is
 * pending. The flag is cleared on every response before the caller's callback runs. The request
 * dereferences SessionInfo's domain, so a domain must be stored before sync is called.
 */
package net.melsatro.sdk.api;

import org.json.JSONObject;

import net.melsatro.sdk.core.ApiException;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.core.request.ApiRequestTask;
import net.melsatro.sdk.info.SessionInfo;

public class NtpSync {

    private boolean syncing;

    private NtpSync() {
        syncing = false;
    }

    public static NtpSync getInstance() {
        return NtpSyncHolder.instance;
    }

    public void sync(final ApiCallback callback) {

        if (!syncing) {
            syncing = true;
            // Reached only when no sync is pending; a dropped call never invokes its callback.
            new ApiRequestTask(true, new ApiCallback() {
                @Override
                public void onResult(String rawData, Exception e, int type) {
                    if (e != null) {
                        DebugLog.logException(e, "API NTP error");
                    }
                    DebugLog.logWarning("API NTP result >>> " + rawData);
                    // Cleared before dispatching, so the callback itself can start a new sync.
                    syncing = false;
                    switch (type) {
                        case 2:
                            ApiException apiException = new ApiException("Can't get NTP!");
                            callback.onResult(null, apiException, 2);
                            break;
                        case 1:
                            try {
                                JSONObject jsonObj = new JSONObject(rawData);
                                int code = jsonObj.getInt("code");
                                // Only code 100000 counts as success; any other code is reported
                                // as type 2 with an ApiException.
                                if (code == 100000) {
                                    long timestamps = jsonObj.getJSONObject("data").getLong("timestamps");
                                    // The server sends seconds and the device time is converted
                                    // from milliseconds, so server 1000 and device 995500 ms give
                                    // an offset of 1000 - 995 = 5.
                                    SessionInfo.getInstance().setOffsetSeconds(timestamps - System.currentTimeMillis() / 1000);
                                    callback.onResult(null, null, 1);
                                } else {
                                    ApiException exception = new ApiException("Can't get NTP!");
                                    callback.onResult(null, exception, 2);
                                }
                            } catch (Exception responseException) {
                                callback.onResult(null, responseException, 2);
                            }
                            break;
                    }
                }
            }).executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, SessionInfo.getInstance().getDomain().getGraphUrl() + "ntp/time", "GET");
        }
    }

    /**
     * The holder creates the instance on the first getInstance call, relying on JVM class
     * initialisation.
     */
    private static class NtpSyncHolder {
        private static NtpSync instance = new NtpSync();
    }
}
