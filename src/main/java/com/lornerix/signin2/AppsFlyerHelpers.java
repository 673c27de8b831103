/*
 * Reports attribution and in-app events for a Unity Android app through the AppsFlyer SDK.
 * applicationOnCreate initializes the SDK with a dev key and a logging-only conversion listener,
 * disables IMEI collection, starts tracking, and passes the resulting AppsFlyer UID to
 * ReferrerHelpers. activityOnCreate sends deep link data for an activity and registers a second
 * listener that forwards install conversion data, as JSON, to ReferrerHelpers. Each Log* method
 * fills an event-value map with AppsFlyer parameter keys and reports one standard event. The
 * events go against a Unity activity that is captured on first use and shared by every Log*
 * method.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Provides helper functions to initialize AppsFlyer SDK, and exposes some AppsFlyerLib convenient shortcuts for Unity communication.
 */
public class AppsFlyerHelpers {

	/**
	 * Used as the log tag by every Log.i call in this class.
	 */
	public final static String TAG = "AppsFlyerHelpers"; 
	
	/**
	 * Once set, it is never reassigned, so every later event uses the first activity captured.
	 */
	private static Activity mainUnityPlayerActivity = null; // Lazily taken from UnityPlayer.currentActivity on first use

    //---- AppsFlyer  ----
    public static String appsFlyerId = ""; // the appsflyer SDK guid

    /**
     * This function must be called first. App event listener.
     * @param application - Application handle is required.
     */
    public static void applicationOnCreate(String dev_key, Application application) {

        // ---- appsflyer ----
        // The conversion listener is passed to init(), which runs before startTracking()
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            // This listener only logs. Unlike the listener in activityOnCreate, it does not pass
            // conversion data on to ReferrerHelpers.
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Logged as JSON so that every attribution key and value shows on one log line.
                String jsonstring = map2Json(conversionData);
                Log.i(TAG, "onInstallConversionDataLoaded: " + jsonstring);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.i(TAG, "onInstallConversionFailure: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                String jsonstring = map2Json(conversionData);
                Log.i(TAG, "onAppOpenAttribution: " + jsonstring);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, "onAttributionFailure: " + errorMessage);
            }
        };

        // init takes the dev key and listener first. setCollectIMEI is then applied before
        // startTracking begins reporting.
        AppsFlyerLib.getInstance().init(dev_key, conversionListener, application);
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().startTracking(application);
        // The UID is read only after tracking has started. appsFlyerId stays "" until this line
        // runs.
        appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(application);
        Log.i(TAG, "appsFlyerId: " + appsFlyerId);

        // Hands the UID to the referrer side, so that code can read it without touching
        // AppsFlyerLib.
        ReferrerHelpers.SetAppsFlyerId(appsFlyerId);

    }

    /**
     * Activity event listener.
     */
    public static void activityOnCreate(Activity activity)
    {
        // Passes the activity to the SDK so it can pick up deep link data that arrived with this
        // launch.
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        // Registers a second conversion listener. In it, only install conversion data is
        // forwarded; the other callbacks just log.
        AppsFlyerLib.getInstance().registerConversionListener(activity, new AppsFlyerConversionListener() {

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                String jsonstring = map2Json(conversionData);
                Log.i(TAG, "getting open data: " + jsonstring);
            }

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                String jsonstring = map2Json(conversionData);
                Log.i(TAG, "getting conversion data: " + jsonstring);
                // ReferrerHelpers receives the JSON string produced by map2Json, not the map
                // itself.
                ReferrerHelpers.SetAttribute(jsonstring);
            }

            @Override
            public void onInstallConversionFailure(String eventData) {
                Log.i(TAG, "error getting conversion data: " + eventData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, "error onAttributionFailure: " + errorMessage);
            }
        });
    }

    /**
     * Builds a JSONObject from the map's entries and serializes it. For example,
     * {media_source=abc} becomes {"media_source":"abc"}.
     */
    public static String map2Json(Map<String, String> conversionData) {
        return new JSONObject(conversionData).toString();
    }
	//---- AppsFlyer end ----

    public static void LogLogin() {
        // Every Log* method repeats this lazy capture, so whichever event is logged first fixes
        // the activity for all of them.
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        // Login carries no parameters, so null is passed in place of an event-value map.
        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.LOGIN, null);
        Log.i(TAG, AFInAppEventType.LOGIN);
    }

    public static void LogCompletedRegistration() {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.COMPLETE_REGISTRATION, null);
        Log.i(TAG, AFInAppEventType.COMPLETE_REGISTRATION);
    }

    public static void LogAchievedLevel(String level) {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The level is sent as the given string, with no conversion to a number.
        eventValue.put(AFInAppEventParameterName.LEVEL, level);

        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        Log.i(TAG, AFInAppEventType.LEVEL_ACHIEVED + "... level: " + level);
    }

    public static void LogCompletedTutorial() {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Tutorial completion is always reported as successful. The method takes no argument for
        // the outcome.
        eventValue.put(AFInAppEventParameterName.SUCCESS, true);

        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
        Log.i(TAG, AFInAppEventType.TUTORIAL_COMPLETION);
    }

    public static void LogUnlockedAchievement(String description) {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.DESCRIPTION, description);

        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.ACHIEVEMENT_UNLOCKED, eventValue);
        Log.i(TAG, AFInAppEventType.ACHIEVEMENT_UNLOCKED + "... description: " + description);
    }

    public static void LogRate(double ratingGiven) {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        // The scale is fixed at 10, and ratingGiven is sent unchanged. A call with 7.5 reports 7.5
        // out of 10.
        int maxRatingValue = 10;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.MAX_RATING_VALUE, maxRatingValue);
        eventValue.put(AFInAppEventParameterName.RATING_VALUE, ratingGiven);
        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.RATE, eventValue);
        Log.i(TAG, AFInAppEventType.RATE + "... ratingGiven: " + ratingGiven);
    }

    public static void LogInitiatedCheckout(double purchaseAmount, String currencyCode, int quantity, String sku, String title) {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Checkout reports the amount under PRICE, while LogPurchased puts the same kind of value
        // under REVENUE.
        eventValue.put(AFInAppEventParameterName.PRICE, purchaseAmount);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode);

        eventValue.put(AFInAppEventParameterName.QUANTITY, quantity);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, sku);
        // The title parameter is stored under the CONTENT_TYPE key.
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, title);

        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.INITIATED_CHECKOUT, eventValue);
        Log.i(TAG, AFInAppEventType.INITIATED_CHECKOUT + "... purchaseAmount: " + purchaseAmount + ", currencyCode: " + currencyCode + ", quantity: " + quantity + ", sku: " + sku + ", title: " + title);
    }

    public static void LogPurchased(double purchaseAmount, String currencyCode, int quantity, String sku, String orderId) {
        if(mainUnityPlayerActivity == null){
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The purchase amount goes under REVENUE and the currency code under CURRENCY.
        eventValue.put(AFInAppEventParameterName.REVENUE, purchaseAmount);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode);

        eventValue.put(AFInAppEventParameterName.QUANTITY, quantity);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, sku);
        // orderId is sent twice: once under the literal key "order_id" and once as the SDK's
        // RECEIPT_ID parameter on the next line.
        eventValue.put("order_id", orderId);

        eventValue.put(AFInAppEventParameterName.RECEIPT_ID, orderId);

        AppsFlyerLib.getInstance().trackEvent(mainUnityPlayerActivity, AFInAppEventType.PURCHASE, eventValue);
        Log.i(TAG, AFInAppEventType.PURCHASE + "... purchaseAmount: " + purchaseAmount + ", currencyCode: " + currencyCode + ", quantity: " + quantity + ", sku: " + sku + ", orderId: " + orderId);
    }
}
