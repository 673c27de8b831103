/*
 * Tests the referrer path. ReferrerHelpers asks a referrer server about this device and keeps the
 * answer in the static user. It also records install-referrer broadcasts and sends them to the
 * server. MainActivity merges that data, the AppsFlyer attribution and the ids into GetAdsInfo,
 * and reports the device ids. Tests set the static fields of ReferrerHelpers and GoogleHelpers
 * directly to reach each case.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lornerix.signin2.util.GenericFunc;
import com.lornerix.signin2.util.JsonUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReferrerTest extends AppTestBase {
    static final String SERVER = "https://referrer-service.example/index.php/Overseasdis/";

    private static String ids() {
        // muid is empty because the phone-state permission isn't granted, as deviceIds shows.
        return "?muid=&mac=" + GenericFunc.GetMAC_md5_lowercase(context()) + "&androidid=" + ANDROID_ID;
    }

    /** Launches MainActivity and waits until the answer to its query is stored. */
    private void launchAndAwaitQuery() throws Exception {
        launch();
        // The query answers asynchronously, so the test waits until the raw answer is stored.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReferrerHelpers.user != null && ReferrerHelpers.user.getRaw() != null;
            }
        }, "the referrer query");
    }

    @Test
    public void startQueriesTheServerForThisDevice() throws Exception {
        // A record for this device is stored first, so the query at launch finds it. Its encoded
        // referrer must come back decoded as utm_source=ads.
        JsonUtils.executeHttpGet(SERVER + "sea" + ids() + "&source=ads&medium=cpm&referrer=utm_source%3Dads");
        launchAndAwaitQuery();
        JSONObject ads = new JSONObject(activity.GetAdsInfo());
        assertEquals(ANDROID_ID, ads.getString("androidid"));
        assertEquals("ads", ads.getString("source"));
        assertEquals("utm_source=ads", ads.getString("referrer"));
        assertEquals("", ads.getString("gaid"));
        assertEquals(AppsFlyerHelpers.appsFlyerId, ads.getString("appsflyerid"));
    }

    @Test
    public void installReferrerBroadcastIsRecordedAndLaterQueriesReuseIt() throws Exception {
        launchAndAwaitQuery();
        // A broadcast without a referrer extra leaves mReferrer empty.
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        idle();
        assertEquals("", ReferrerHelpers.mReferrer);

        String referrer = "utm_source=fb&utm_medium=cpc";
        // utm_source=fb&utm_medium=cpc is split into source fb and medium cpc, and the full string
        // is kept as referrer.
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        idle();
        JSONObject ads = new JSONObject(activity.GetAdsInfo());
        assertEquals("fb", ads.getString("source"));
        assertEquals("cpc", ads.getString("medium"));
        assertEquals(referrer, ads.getString("referrer"));
        assertEquals(ANDROID_ID, ads.getString("androidid"));
        awaitLog("ReferrerHelpers", "installResult: {\"status\":0}");
        // The recorded referrer must also be stored on the server, where the query endpoint can
        // read it.
        JSONObject recorded = new JSONObject(JsonUtils.executeHttpGet(SERVER + "query" + ids()));
        assertEquals("fb", recorded.getString("source"));
        assertEquals(referrer, recorded.getString("referrer"));

        // A referrer is already recorded, so this query is refused and logged along with the
        // stored referrer.
        new ReferrerHelpers().Query(activity, 4);
        assertTrue(logs("ReferrerHelpers").contains("Prevent query referrer: 4, exist: " + referrer));
    }

    @Test
    public void adsDataMergesRawDataAndAttribution() throws Exception {
        launchAndAwaitQuery();
        ReferrerHelpers.mGAID = "gaid-1";
        String appsflyerid = AppsFlyerHelpers.appsFlyerId;

        // With no user only gaid and appsflyerid remain. Raw user fields come first, and the
        // attribution then overrides matching keys while keeping their place, so media_source old
        // becomes fb. Attribution that isn't JSON is returned unchanged.
        ReferrerHelpers.user = null;
        assertEquals("{\"gaid\":\"gaid-1\",\"appsflyerid\":\"" + appsflyerid + "\"}", activity.GetAdsInfo());

        ReferrerHelpers.user = new ReferrerOnlineUser("", "", ANDROID_ID, "{\"source\":\"x\",\"media_source\":\"old\"}");
        assertEquals("{\"source\":\"x\",\"media_source\":\"old\",\"gaid\":\"gaid-1\",\"appsflyerid\":\"" + appsflyerid + "\"}",
                activity.GetAdsInfo());

        ReferrerHelpers.mAttribute = "{\"media_source\":\"fb\"}";
        assertEquals("{\"source\":\"x\",\"media_source\":\"fb\",\"gaid\":\"gaid-1\",\"appsflyerid\":\"" + appsflyerid + "\"}",
                activity.GetAdsInfo());

        ReferrerHelpers.user = null;
        assertEquals("{\"media_source\":\"fb\",\"gaid\":\"gaid-1\",\"appsflyerid\":\"" + appsflyerid + "\"}",
                activity.GetAdsInfo());
        ReferrerHelpers.mAttribute = "not json";
        assertEquals("not json", activity.GetAdsInfo());
    }

    @Test
    public void deviceIds() throws Exception {
        launch();
        assertEquals(ANDROID_ID, activity.GetAndroidID());
        // GetIMEI returns the Android id until GoogleHelpers.GAID is set, and the GAID after that.
        assertEquals(ANDROID_ID, activity.GetIMEI());
        GoogleHelpers.GAID = "gaid-2";
        assertEquals("gaid-2", activity.GetIMEI());
        JSONObject device = new JSONObject(activity.GetDeviceInfo());
        assertEquals(Build.BRAND, device.getString("brand"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.RELEASE, device.getString("release"));
        assertEquals(ANDROID_ID, device.getString("androidid"));

        // The device id needs a permission that the app does not ask for.
        assertEquals("", GenericFunc.GetMUID_lowercase(context()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("abc");
        // The device id "abc" and a signature made of the bytes a, b and c must give the same
        // lowercase hex string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GenericFunc.GetMUID_lowercase(context()));

        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{'a', 'b', 'c'})};
        assertEquals("900150983cd24fb0d6963f7d28e17f72", GenericFunc.getApkSignature(context()));
    }
}
