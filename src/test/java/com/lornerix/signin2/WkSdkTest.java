package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.zennora.openapi.WKConfig;
import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.wkid.WKID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import standin.SdkPortalServer;

public class WkSdkTest extends AppTestBase {

    /** The last WKData line for an event or page. */
    private static JSONObject line(String kind, String name) throws Exception {
        JSONObject found = null;
        for (String msg : logs("WKData")) {
            if (!msg.startsWith("{")) continue;
            JSONObject jo = new JSONObject(msg);
            if (kind.equals(jo.getString("kind")) && name.equals(jo.getString("name"))) found = jo;
        }
        assertNotNull(kind + " " + name, found);
        return found;
    }

    @Test
    public void sdkStartsItsModulesOnceAndABadKeyLeavesNoInstance() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Application app = launch().getApplication();
            Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(crashHandler.getClass().getName().startsWith("com.zennora.open.crash.WKCrash"));
            WkHelpers.init(app, 3);
            assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());
            assertEquals(1, Collections.frequency(logs("WKData"), "init"));

            setStatic(WKConfig.class, "instance", null);
            try {
                WKConfig.build(app, "app", "15_BYTES_AESKEY", AceSecurity.getWifikeyAesIV(), "md5", "google");
                fail();
            } catch (IllegalArgumentException expected) {
            }
            assertNull(getStatic(WKConfig.class, "instance"));
            assertNotNull(WKConfig.build(app, "app", AceSecurity.getWifikeyAesKey(), AceSecurity.getWifikeyAesIV(), "md5", "google"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void commonInitRejectsEachWrongArgument() {
        Application app = (Application) context();
        String key = AceSecurity.getWifikeyAesKey();
        String iv = AceSecurity.getWifikeyAesIV();
        WKCommon common = WKCommon.getInstance();
        assertFalse(common.init(null, "app", key, iv, "md5", "google", null));
        assertFalse(common.init(app, "", key, iv, "md5", "google", null));
        assertFalse(common.init(app, "app", key, iv, "", "google", null));
        assertFalse(common.init(app, "app", key, iv, "md5", "", null));
        assertFalse(common.init(app, "app", key + "7", iv, "md5", "google", null));
        // 16 characters, but not 16 bytes
        assertFalse(common.init(app, "app", key, "ÄES_IV_16_CHARS_", "md5", "google", null));
        assertTrue(common.init(app, "app", key, iv, "md5", "google", null));
    }

    @Test
    public void roleDataBecomesWkDataEvents() throws Exception {
        launch();
        activity.SetRoleData("onRegister", "{\"provider\":\"google\",\"userId\":\"42\"}");
        activity.SetRoleData("onProfileSignIn", "{\"provider\":\"facebook\",\"userId\":\"43\"}");
        activity.SetRoleData("onReward", "{\"virtualCurrencyAmount\":\"50\",\"reason\":\"quest\"}");
        activity.SetRoleData("onPurchase", "{\"item\":\"sword\",\"itemNumber\":\"2\",\"virtualCurrencyAmount\":\"300\"}");
        activity.SetRoleData("onUse", "{\"item\":\"potion\",\"itemNumber\":\"1\"}");
        activity.SetRoleData("setCurrentServerId", "{\"currentServerId\":\"s7\"}");
        activity.SetRoleData("newRole", "{\"roleId\":\"r1\"}");
        activity.SetRoleData("loginRole", "{\"roleId\":\"r2\"}");
        activity.SetRoleData("onProfileSignOff", "");
        activity.SetRoleData("onRegister", "not json");

        assertEquals("{\"provider\":\"google\",\"userId\":\"42\"}", line("event", "LogRegister").getJSONObject("map").toString());
        assertEquals("43", line("event", "LogProfileSignIn").getJSONObject("map").getString("userId"));
        assertEquals("{\"reason\":\"quest\",\"virtualCurrencyAmount\":\"50\"}", line("event", "LogReward").getJSONObject("map").toString());
        JSONObject purchase = line("event", "LogPurchase").getJSONObject("map");
        assertEquals("sword 2 300", purchase.getString("item") + " " + purchase.getString("itemNumber") + " "
                + purchase.getString("virtualCurrencyAmount"));
        assertEquals("potion", line("event", "LogUse").getJSONObject("map").getString("item"));
        assertEquals("s7", line("event", "LogSetCurrentServerId").getJSONObject("map").getString("currentServerId"));
        assertEquals("r1", line("event", "LogNewRole").getJSONObject("map").getString("roleId"));
        assertEquals("r2", line("event", "LogLoginRole").getJSONObject("map").getString("roleId"));
        JSONObject signOff = line("event", "LogProfileSignOff");
        assertEquals(WKID.getInstance().get(context()), signOff.getString("wkid"));
        assertTrue(signOff.getLong("time") > 0);

        // Not JSON: only logged.
        int registers = 0;
        for (String msg : logs("WKData")) if (msg.contains("LogRegister")) registers++;
        assertEquals(1, registers);
        assertTrue(logs("WkHelpers").contains("key: onRegister, value: not json"));
    }

    @Test
    public void resumeAndPauseMarkThePage() throws Exception {
        launch();
        assertEquals("MainActivity", line("pageStart", "MainActivity").getString("name"));
        Thread.sleep(20);
        controller.pause();
        assertTrue(line("pageEnd", "MainActivity").getLong("duration") >= 20);
    }

    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                handedOn.add(error);
            }
        });
        try {
            launch();
            final IllegalStateException error = new IllegalStateException("boom");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw error;
                }
            });
            thread.start();
            thread.join();

            JSONObject crash = new JSONObject(logs("WKCrash").get(0));
            JSONObject exception = crash.getJSONObject("exceptionInfo");
            assertEquals("java.lang.IllegalStateException", exception.getString("exceptionClassName"));
            assertEquals("boom", exception.getString("exceptionMessage"));
            assertTrue(exception.getString("stackTrace").contains("WkSdkTest"));
            assertEquals(1, crash.getInt("type"));
            assertEquals(WKID.getInstance().get(context()), crash.getString("wkid"));
            assertEquals(Build.MODEL, crash.getJSONObject("deviceInfo").getString("model"));
            assertEquals(Build.VERSION.SDK_INT, crash.getJSONObject("systemInfo").getInt("sdkInt"));
            assertEquals("com.lornerix.signin2", crash.getJSONObject("appInfo").getString("packageName"));
            assertEquals(Collections.<Throwable>singletonList(error), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void debuggableAppWarnsOnlyOfANewerSdk() throws Exception {
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        final SdkPortalServer newer = new SdkPortalServer(443, "2.1.10");
        try {
            launch();
            awaitLog("WK", "deprecated, please update to 2.1.10!!!");
        } finally {
            newer.stop();
        }
        final SdkPortalServer same = new SdkPortalServer(443, "2.1.9");
        try {
            setStatic(WKConfig.class, "instance", null);
            WkHelpers.init(activity.getApplication(), 4);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return same.requests() == 1;
                }
            }, "the version request");
            Thread.sleep(300);
            assertEquals(1, logs("WK").size());
        } finally {
            same.stop();
        }
    }

    @Test
    public void releaseAppAsksNothing() throws Exception {
        SdkPortalServer portal = new SdkPortalServer(443, "9.9.9");
        try {
            launch();
            Thread.sleep(1000);
            assertEquals(0, portal.requests());
        } finally {
            portal.stop();
        }
    }
}
