/*
 * Drives the Google Play billing path of GoogleHelpers against a BillingClient that has products
 * registered up front, and checks the JSON answers sent to Unity. start registers two products
 * before launch, calls the static Start and uses the shared Instance. pay arms the next purchase
 * flow to succeed and requires status 0. The tests cover a cancelled flow, a paid flow reported to
 * WKData, Facebook and AppsFlyer, a double consume, an unknown product, and calls made after the
 * activity is destroyed.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends AppTestBase {
    /**
     * The store lists this product at €9,49, but checkout is expected at a fixed USD 9.99, sent to
     * WKData as fee 999.
     */
    static final String POINTS_500 = "com.lornerix.oceantradekings.500points";
    /**
     * This product uses its store price: 1234567 micros is 1.234567 EUR, reported as fee 123 and
     * as 1.234567 to AppsFlyer.
     */
    static final String GEMS = "com.lornerix.oceantradekings.gems";

    private GoogleHelpers start() throws Exception {
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"" + POINTS_500 + "\",\"title\":\"500 points\","
                + "\"price\":\"€9,49\",\"price_amount_micros\":9490000,\"price_currency_code\":\"EUR\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"" + GEMS + "\",\"title\":\"Gems\","
                + "\"price\":\"€1,23\",\"price_amount_micros\":1234567,\"price_currency_code\":\"EUR\"}"));
        launch();
        GoogleHelpers.Start();
        return GoogleHelpers.Instance;
    }

    private JSONObject pay(GoogleHelpers google, String sku) throws Exception {
        idle();
        // Without this call the flow ends cancelled with status 8, as unpaidFlowIsCancelled shows.
        BillingClient.payNextFlow();
        google.Pay(sku);
        idle();
        JSONObject answer = new JSONObject(lastUnity("OnGooglePay"));
        assertEquals(0, answer.getInt("status"));
        return answer;
    }

    @Test
    public void unpaidFlowIsCancelled() throws Exception {
        GoogleHelpers google = start();
        // Paying before billing has connected connects first.
        google.Pay(POINTS_500);
        idle();
        assertEquals("{\"status\":8,\"message\":\"Pay canceled\"}", lastUnity("OnGooglePay"));
        awaitLog("WKData", "\"name\":\"LogPayCancel\"");
    }

    @Test
    public void paidFlowSendsThePurchaseAndReportsCheckoutAtTheFixedUsdPrice() throws Exception {
        GoogleHelpers google = start();
        // The message is a JSON array of purchases, each holding the purchase JSON and its
        // signature as strings.
        JSONObject purchase = new JSONArray(pay(google, POINTS_500).getString("message")).getJSONObject(0);
        JSONObject json = new JSONObject(purchase.getString("json"));
        assertEquals(POINTS_500, json.getString("productId"));
        assertEquals(json.getString("orderId"), google.GetOrderNo());
        assertEquals(purchase.getString("json"), google.GetPurchaseData());
        assertEquals(purchase.getString("signature"), google.GetSignature());
        // The cached data is the whole array, here holding the one purchase.
        assertEquals("[" + purchase + "]", google.GetCachedPurchaseData());

        awaitLog("WKData", "\"fee\":\"999\"", "\"currencyCode\":\"USD\"", google.GetOrderNo());
        awaitLog("FacebookSDK.AppEvents", "fb_mobile_initiated_checkout", "\"_valueToSum\":9.99", "\"fb_currency\":\"USD\"");
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_initiated_checkout", "9.99");
    }

    @Test
    public void skuOutsideIap2feeUsesTheStorePrice() throws Exception {
        pay(start(), GEMS);
        awaitLog("WKData", "\"fee\":\"123\"", "\"currencyCode\":\"EUR\"");
        awaitLog("AppsFlyer_4.8.13", "1.234567");
    }

    @Test
    public void consumeOnceThenItIsNotOwned() throws Exception {
        GoogleHelpers google = start();
        pay(google, POINTS_500);
        String orderId = google.GetOrderNo();
        String attach = new JSONArray(google.GetCachedPurchaseData()).getJSONObject(0).toString();

        // The first consume answers status 0 with the purchase object, and only then are the
        // success events sent with the order id.
        google.Consume(google.GetCachedPurchaseData());
        idle();
        assertEquals(Shared.jsonMessage(0, attach), lastUnity("OnGoogleConsume"));
        awaitLog("WKData", "\"name\":\"LogPaySuccess\"", orderId);
        awaitLog("FacebookSDK.AppEvents", "fb_mobile_purchase", orderId);
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_purchase", orderId);

        // The item is no longer owned, so this consume answers status 9 and names response code 8.
        google.Consume(google.GetCachedPurchaseData());
        idle();
        assertEquals(Shared.jsonMessage(9, "Failure to consume since item is not owned: 8"), lastUnity("OnGoogleConsume"));

        // Empty input is answered on OnGoogleMessage at once, with no idle needed.
        google.Consume("");
        assertEquals("Input is null.", lastUnity("OnGoogleMessage"));
    }

    @Test
    public void aFailedFlowSendsStatus9() throws Exception {
        GoogleHelpers google = start();
        idle();
        // An unknown product answers status 9 with the store's message and logs LogPayError.
        google.Pay("com.lornerix.oceantradekings.unknown");
        idle();
        assertEquals(Shared.jsonMessage(9, "The item you requested is not available for purchase."), lastUnity("OnGooglePay"));
        awaitLog("WKData", "\"name\":\"LogPayError\"");
    }

    @Test
    public void afterDestroyPayAndConsumeSendStatus9() throws Exception {
        GoogleHelpers google = start();
        pay(google, GEMS);
        String cached = google.GetCachedPurchaseData();
        // After destroy, both Pay and Consume answer at once on the OnGooglePay channel, even the
        // consume.
        controller.pause().stop().destroy();
        String gone = Shared.jsonMessage(9, "You dont have google play services installed, or you have to update it.");
        google.Pay(GEMS);
        assertEquals(gone, lastUnity("OnGooglePay"));
        google.Consume(cached);
        assertEquals(gone, lastUnity("OnGooglePay"));
    }
}
