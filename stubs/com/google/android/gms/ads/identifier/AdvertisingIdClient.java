// Stand-in for Play services' AdvertisingIdClient: a stable id derived from this device's ANDROID_ID, or an
// IOException when a test sets `unavailable` (a device without the advertising id service).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    public static volatile boolean unavailable;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // No thread check here, while Play services' version throws IllegalStateException on the
        // main thread.
        if (unavailable) {
            throw new IOException("advertising id service unavailable");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new Info(UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
