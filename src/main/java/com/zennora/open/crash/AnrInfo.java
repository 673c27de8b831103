/*
 * Three strings for an ANR report, written by toJson under keys of the same names.
 */
package com.zennora.open.crash;

import org.json.JSONException;
import org.json.JSONObject;

class AnrInfo {
    String activity;
    String cause;
    String info;

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("activity", activity).put("cause", cause).put("info", info);
    }
}
