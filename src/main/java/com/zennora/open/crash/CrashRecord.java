/*
 * Plain crash record with package-private fields. toJson flattens it into one JSON string: wkid,
 * type and time are always present, and each info part is nested as its own object.
 */
package com.zennora.open.crash;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash, as CrashReporter fills it in.
 */
class CrashRecord {
    String wkid;
    int type;
    long time;
    DeviceInfo deviceInfo;
    SystemInfo systemInfo;
    AppInfo appInfo;
    ExceptionInfo exceptionInfo;
    AnrInfo anrInfo;

    /**
     * Parts that were not filled in are left out.
     */
    String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("wkid", wkid);
            jo.put("type", type);
            jo.put("time", time);
            if (deviceInfo != null) jo.put("deviceInfo", deviceInfo.toJson());
            if (systemInfo != null) jo.put("systemInfo", systemInfo.toJson());
            if (appInfo != null) jo.put("appInfo", appInfo.toJson());
            if (exceptionInfo != null) jo.put("exceptionInfo", exceptionInfo.toJson());
            if (anrInfo != null) jo.put("anrInfo", anrInfo.toJson());
        } catch (JSONException e) {
            // A JSONException is printed, and the returned string holds whatever was added before
            // it.
            e.printStackTrace();
        }
        return jo.toString();
    }
}
