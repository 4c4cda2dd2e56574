/*
 * Looks up the device's advertising id, blocking while it does, and returns it in a small
 * immutable holder that carries only the id string.
 */
package lib.sdk.tracking;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id. fetch blocks, so Tracking calls it on its own worker thread
 * and posts the result to the main thread through its handler.
 */
public class AdvertisingIdFetcher {

    /**
     * Any failure (Play Services missing, I/O) is thrown to the caller, which then sends the
     * session without the id.
     */
    public static AdvertisingIdInfo fetch(Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // Only getId is kept. The rest of the Info object, such as the limit-ad-tracking flag, is
        // dropped here.
        return new AdvertisingIdInfo(info.getId());
    }

    public static class AdvertisingIdInfo {
        private final String id;

        /**
         * The constructor is package-private, so outside code gets instances only from fetch.
         */
        AdvertisingIdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
