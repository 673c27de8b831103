package com.zennora.open.crash;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class SystemInfo {
    int sdkInt;
    String release;
    String locale;

    static void collect(Context context, SystemInfo info) {
        info.sdkInt = Build.VERSION.SDK_INT;
        info.release = Build.VERSION.RELEASE;
        info.locale = Locale.getDefault().toString();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("sdkInt", sdkInt).put("release", release).put("locale", locale);
    }
}
