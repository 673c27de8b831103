/*
 * Checks that the AppsFlyer helpers hand conversion data and logged events to the SDK once the
 * activity is launched. One test feeds a conversion map straight to the listener that the SDK
 * holds statically, then reads back the JSON kept in ReferrerHelpers.mAttribute. The other calls
 * every Log method in turn and expects the AppsFlyer log to show each event name with its
 * parameters.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AppsFlyerHelpersTest extends AppTestBase {

    @Test
    public void conversionDataReachesReferrerHelpersAsJson() throws Throwable {
        launch();
        // Conversion data comes from AppsFlyer's servers: call the listener that the SDK holds.
        // The SDK's obfuscated name for its static conversion listener.
        // A field lookup by handle: reflection would load the SDK's optional install-referrer types.
        AppsFlyerConversionListener listener = (AppsFlyerConversionListener) MethodHandles
                .privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup())
                .findStaticGetter(AppsFlyerLib.class, "\u02cf\u0971", AppsFlyerConversionListener.class).invoke();
        // The listener takes a String map, and the helpers must store it as a JSON object whose
        // keys match the map keys.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "fb");
        listener.onInstallConversionDataLoaded(data);
        // mAttribute is a JSON string, so a missing key would fail getString here rather than
        // compare as null.
        JSONObject attribute = new JSONObject(ReferrerHelpers.mAttribute);
        assertEquals("Non-organic", attribute.getString("af_status"));
        assertEquals("fb", attribute.getString("media_source"));
    }

    @Test
    public void eachLogSendsItsEventWithItsParameters() throws Exception {
        launch();
        AppsFlyerHelpers.LogLogin();
        AppsFlyerHelpers.LogCompletedRegistration();
        AppsFlyerHelpers.LogAchievedLevel("4");
        AppsFlyerHelpers.LogCompletedTutorial();
        AppsFlyerHelpers.LogUnlockedAchievement("gold");
        AppsFlyerHelpers.LogRate(7.5);
        AppsFlyerHelpers.LogInitiatedCheckout(2.5, "EUR", 2, "sku.c", "Crate");
        AppsFlyerHelpers.LogPurchased(2.5, "EUR", 2, "sku.c", "order-9");
        // Parameters appear as JSON nested inside a string in the log line, so quotes are expected
        // as backslash-quote. For example, LogPurchased(2.5, "EUR", 2, "sku.c", "order-9") must
        // yield af_revenue 2.5, af_currency EUR, af_quantity 2, af_content_id sku.c, and "order-9"
        // as both af_receipt_id and order_id. LogRate(7.5) must also carry af_max_rating_value 10.
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_login", "sendTrackingWithEvent: af_complete_registration",
                "{\\\"af_level\\\":\\\"4\\\"}", "{\\\"af_success\\\":true}", "{\\\"af_description\\\":\\\"gold\\\"}",
                "\\\"af_rating_value\\\":7.5", "\\\"af_max_rating_value\\\":10",
                "\\\"af_price\\\":2.5", "\\\"af_content_type\\\":\\\"Crate\\\"", "\\\"af_revenue\\\":2.5",
                "\\\"af_receipt_id\\\":\\\"order-9\\\"", "\\\"order_id\\\":\\\"order-9\\\"", "\\\"af_currency\\\":\\\"EUR\\\"",
                "\\\"af_quantity\\\":2", "\\\"af_content_id\\\":\\\"sku.c\\\"");
        // The helpers keep the launched activity in a static field, read here by name because the
        // test has no accessor for it.
        assertEquals(activity, getStatic(AppsFlyerHelpers.class, "mainUnityPlayerActivity"));
    }
}
