// Stand-in for Google Analytics' Tracker: takes the hits it is sent and sends nothing (no network).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
