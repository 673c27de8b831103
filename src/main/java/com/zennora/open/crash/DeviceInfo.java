/*
 * Device brand, manufacturer and model for a crash record: collect copies them from Build into a
 * given instance, and toJson writes them out.
 */
package com.zennora.open.crash;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {
    String brand;
    String manufacturer;
    String model;

    static void collect(Context context, DeviceInfo info) {
        info.brand = Build.BRAND;
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("brand", brand).put("manufacturer", manufacturer).put("model", model);
    }
}
