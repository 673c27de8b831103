/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh referrer server,
 * resets the helpers' static state and pins the Android id. It offers helpers that tests combine:
 * launch MainActivity, then read or wait for log lines by tag, including the callbacks logged
 * under "Unity".
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.zennora.openapi.WKConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.ReferrerServer;

/**
 * The game's side: the referrer stand-in runs on port 443, where the hosts file points
 * referrer-service.example, and each test launches MainActivity as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Written into Settings.Secure before each test, so GenericFunc.GetAndroidID returns this
     * value.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    ReferrerServer referrerServer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Started in each test, after Robolectric has put in its security provider: a TLS context made
    // before that would meet the provider's EC parameters mid-handshake and drop the connection.
    @Before
    public void startReferrerServer() throws Exception {
        referrerServer = new ReferrerServer(443);
    }

    @After
    public void stopReferrerServer() {
        referrerServer.stop();
    }

    // The sandbox keeps static fields from one test to the next: clear those that a run sets.
    @Before
    public void resetStatics() throws Exception {
        // Private fields go through reflection; a renamed field makes every test fail here with
        // NoSuchFieldException.
        setStatic(GoogleHelpers.class, "user", null);
        setStatic(GoogleHelpers.class, "mBillingManager", null);
        setStatic(GoogleHelpers.class, "mGoogleSignInClient", null);
        setStatic(FacebookHelpers.class, "user", null);
        setStatic(FacebookHelpers.class, "mCallbackManager", null);
        setStatic(FacebookHelpers.class, "mainUnityPlayerActivity", null);
        setStatic(AppsFlyerHelpers.class, "mainUnityPlayerActivity", null);
        setStatic(WKConfig.class, "instance", null);
        ((Map<?, ?>) getStatic(BillingClient.class, "purchases")).clear();
        // ReferrerHelpers and GoogleHelpers fields are reachable from this package and are set
        // directly, with strings reset to "" rather than null.
        ReferrerHelpers.user = null;
        ReferrerHelpers.mReferrer = "";
        ReferrerHelpers.mAttribute = "";
        ReferrerHelpers.mGAID = "";
        GoogleHelpers.GAID = "";
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Turned on in every test, so the Facebook and AppsFlyer SDKs write their debug lines to
        // the log that tests search.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, not inherited ones; the null
        // target makes set and get work on the static field.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible; idle then runs the
        // main-looper tasks already due, but not delayed ones.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Messages come back in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** What the game received on a callback, in order. */
    static List<String> unity(String callback) {
        List<String> messages = new ArrayList<>();
        for (String msg : logs("Unity")) {
            // Example: for the line "Obj.OnLogin: ok" and callback OnLogin, at points at
            // ".OnLogin: ", and skipping its length of callback plus three leaves "ok"; only the
            // first match in a line counts.
            int at = msg.indexOf("." + callback + ": ");
            if (at >= 0) messages.add(msg.substring(at + callback.length() + 3));
        }
        return messages;
    }

    static String lastUnity(String callback) {
        List<String> messages = unity(callback);
        // null when the callback was never logged.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Waits up to ten seconds for a log line of tag that contains each text. */
    static void awaitLog(final String tag, final String... texts) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String text : texts) {
                    boolean found = false;
                    // Each text may be found in a different message, but every text must appear
                    // somewhere under the tag.
                    for (String msg : logs(tag)) found |= msg.contains(text);
                    if (!found) return false;
                }
                return true;
            }
        }, tag + " " + String.join(", ", texts));
    }

    static void await(Callable<Boolean> condition, String what) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds; each round also idles the main looper so
        // tasks posted from other threads get to run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more, so success on the last round still passes, and the
        // failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
