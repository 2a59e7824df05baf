// Stand-in for the vendor's usage-data agent API (not served): events handed to it are accepted
// and kept in this process, in order.
package com.sonyericsson.idd.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Idd {

    private static final List<JSONObject> EVENTS = new ArrayList<>();

    private Idd() {
    }

    public static synchronized void addAppDataJSON(String packageName, String versionName, int versionCode, JSONObject data) {
        EVENTS.add(data);
    }

    /** The events received so far. */
    public static synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(EVENTS);
    }
}
