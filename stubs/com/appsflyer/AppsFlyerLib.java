// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the events it is sent (no network).
package com.appsflyer;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    /** The values of each tracked event, by event name (latest call). */
    public static final Map<String, Map<String, Object>> trackedEvents = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    /**
     * No customer user id is ever set.
     */
    public static String getAppUserId() {
        return null;
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only records the values under the name; AppsFlyer's library reports the event over the
        // network.
        trackedEvents.put(eventName, eventValues);
    }
}
