/*
 * Static bridge from the game to the WK SDK. init configures WKConfig with the application, app
 * id, channel and the AES and MD5 keys from AceSecurity. onResume and onPause mark page views from
 * the activity lifecycle. Each Log method turns its arguments into a string map and sends it to
 * WKData under an event id equal to the method's name, with ints converted by String.valueOf so
 * every map value is a string.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.zennora.data.open.WKData;
import com.zennora.openapi.WKConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the WK SDK and sends the game's role and pay events to its analytics module, WKData.
 */
public class WkHelpers {
    public static final String TAG = "WkHelpers";

    // Placeholder, like the keys in AceSecurity.
    private static final String APP_ID = "YOUR_WK_APP_ID";
    private static final String CHANNEL = "google";

    public static void init(Application application, int flag) {
        // flag is only written to the log; the launch test looks for this "init, flag" line to see
        // when the SDK was started.
        Log.i(TAG, "init, flag: " + flag);
        WKConfig.init(application, APP_ID, AceSecurity.getWifikeyAesKey(), AceSecurity.getWifikeyAesIV(),
                AceSecurity.getWifikeyMd5Key(), CHANNEL);
    }

    public static void onResume(Activity activity) {
        // The page name is the activity's class name relative to its package, and onPause uses the
        // same name, so WKData can pair the two calls and log the time spent.
        WKData.onPageStart(activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        WKData.onPageEnd(activity.getLocalClassName());
    }

    public static void LogRegister(String provider, String userId) {
        logEvent("LogRegister", "provider", provider, "userId", userId);
    }

    public static void LogProfileSignIn(String provider, String userId) {
        logEvent("LogProfileSignIn", "provider", provider, "userId", userId);
    }

    /**
     * Sends an empty map through the map overload, not the map-less WKData.onEvent.
     */
    public static void LogProfileSignOff() {
        logEvent("LogProfileSignOff");
    }

    public static void LogReward(int virtualCurrencyAmount, String reason) {
        logEvent("LogReward", "virtualCurrencyAmount", String.valueOf(virtualCurrencyAmount), "reason", reason);
    }

    public static void LogPurchase(String item, int itemNumber, int virtualCurrencyAmount) {
        logEvent("LogPurchase", "item", item, "itemNumber", String.valueOf(itemNumber),
                "virtualCurrencyAmount", String.valueOf(virtualCurrencyAmount));
    }

    public static void LogUse(String item, int itemNumber) {
        logEvent("LogUse", "item", item, "itemNumber", String.valueOf(itemNumber));
    }

    public static void LogSetCurrentServerId(String currentServerId) {
        logEvent("LogSetCurrentServerId", "currentServerId", currentServerId);
    }

    public static void LogNewRole(String roleId) {
        logEvent("LogNewRole", "roleId", roleId);
    }

    public static void LogLoginRole(String roleId) {
        logEvent("LogLoginRole", "roleId", roleId);
    }

    public static void LogPayStart(String orderId, int fee, String currencyCode, String title, int quantity) {
        logEvent("LogPayStart", "orderId", orderId, "fee", String.valueOf(fee), "currencyCode", currencyCode,
                "title", title, "quantity", String.valueOf(quantity));
    }

    public static void LogPaySuccess(String orderId) {
        logEvent("LogPaySuccess", "orderId", orderId);
    }

    public static void LogPayError(String orderId, String message) {
        logEvent("LogPayError", "orderId", orderId, "message", message);
    }

    public static void LogPayCancel(String orderId) {
        logEvent("LogPayCancel", "orderId", orderId);
    }

    // keysAndValues: key, value, key, value ...
    private static void logEvent(String eventId, String... keysAndValues) {
        // A new HashMap per event, so the map handed to WKData is never shared between calls.
        Map<String, String> map = new HashMap<>();
        // The bound i + 1 < length reads keys and values two at a time and drops a trailing key
        // that has no value: ("a","1","b") gives {a=1}. A repeated key keeps the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        WKData.onEvent(eventId, map);
    }
}
