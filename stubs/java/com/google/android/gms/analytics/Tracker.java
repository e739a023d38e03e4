// Stand-in for Google Play services analytics (not usable in this host): keeps the tracker's fields and every hit
// sent (fields merged with the hit's own), in `hits`, and logs each one; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    Tracker(String trackingId) { fields.put("&tid", trackingId); }

    public void set(String key, String value) { fields.put(key, value); }

    public String get(String key) { return fields.get(key); }

    public void setScreenName(String screenName) { set("&cd", screenName); }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
        Log.i("GAv4", "hit " + hit);
    }
}
