// Stand-in for Google Analytics' Tracker: records the hits it is sent (no network).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void send(Map<String, String> params) {
        hits.add(params);
    }
}
