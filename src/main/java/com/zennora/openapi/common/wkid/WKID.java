/*
 * Lazily creates one id per install and caches it in private SharedPreferences; get is
 * synchronized so concurrent first calls share one id.
 */
package com.zennora.openapi.common.wkid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this install: made on first use and kept in SharedPreferences.
 */
public class WKID {
    private static final String PREFS = "wk_sdk";
    private static final String KEY = "wkid";
    private static final WKID instance = new WKID();

    public static WKID getInstance() {
        return instance;
    }

    public synchronized String get(Context context) {
        // The application context is used, so any Context passed in reaches the same preferences
        // file.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String wkid = prefs.getString(KEY, null);
        if (wkid == null) {
            // A random UUID without hyphens, 32 hex characters; commit writes it synchronously
            // before get returns.
            wkid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, wkid).commit();
        }
        return wkid;
    }
}
