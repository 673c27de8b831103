/*
 * Static analytics sink. Each page start, page end and event becomes one JSON object with kind,
 * name, optional map and number, time and the install's wkid, and is written to the log.
 * pageStarts links onPageStart to onPageEnd by page name and is guarded by its own lock.
 */
package com.zennora.data.open;

import android.app.Application;
import android.util.Log;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.wkid.WKID;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics module. Its server is not known, so each page and event is logged under the tag
 * "WKData" as one JSON line.
 */
public class WKData {
    private static final String TAG = "WKData";
    /**
     * Start times keyed by page name; a second start for the same page overwrites the first, and
     * onPageEnd removes the entry.
     */
    private static final Map<String, Long> pageStarts = new HashMap<>();

    static void init() {
        Log.i(TAG, "init");
    }

    public static void onPageStart(String page) {
        synchronized (pageStarts) {
            pageStarts.put(page, System.currentTimeMillis());
        }
        log("pageStart", page, null, null);
    }

    /**
     * The line holds the time on the page since onPageStart, or no duration without a start.
     */
    public static void onPageEnd(String page) {
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(page);
        }
        // Example: a start at 1000 ms and an end at 4500 ms log a duration of 3500; an end with no
        // stored start logs none.
        log("pageEnd", page, null, start == null ? null : System.currentTimeMillis() - start);
    }

    public static void onEvent(String eventId) {
        log("event", eventId, null, null);
    }

    public static void onEvent(String eventId, Map<String, String> map) {
        log("event", eventId, map, null);
    }

    public static void onEvent(String eventId, Map<String, String> map, long value) {
        log("event", eventId, map, value);
    }

    private static void log(String kind, String name, Map<String, String> map, Long value) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("kind", kind);
            jo.put("name", name);
            if (map != null) jo.put("map", new JSONObject(map));
            // The long is written as "value" for events and as "duration" for a page end.
            if (value != null) jo.put(kind.equals("event") ? "value" : "duration", value);
            jo.put("time", System.currentTimeMillis());
            Application application = WKCommon.getInstance().getApplication();
            // wkid stays "" until WKCommon holds an application, which happens only after a
            // successful WKCommon.init.
            jo.put("wkid", application == null ? "" : WKID.getInstance().get(application));
            Log.i(TAG, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
