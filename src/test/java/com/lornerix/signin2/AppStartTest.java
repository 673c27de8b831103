/*
 * Checks app start. The Application class has already run when the test begins. Launching
 * MainActivity then starts the WK SDK, the referrer query and the AppsFlyer step in that order,
 * and the failed signature check closes the activity after a delay.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestBase {

    @Test
    public void startRunsTheApplicationThenTheSdksAndFailsTheSignatureCheck() {
        // The application class ran before any activity.
        assertTrue(FacebookSdk.isInitialized());
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context());
        assertEquals(uid, AppsFlyerHelpers.appsFlyerId);
        assertEquals(uid, ReferrerHelpers.mAppsFlyerId);

        launch();
        // One word is appended per matching log line, in log order, so the assertion checks both
        // that each step ran and the order of the steps.
        StringBuilder order = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("init, flag")) order.append("wk ");
            if (item.msg.startsWith("Query referrer")) order.append("query ");
            if (item.msg.startsWith("sign1")) order.append("appsflyer ");
        }
        assertEquals("wk query appsflyer ", order.toString());
        assertTrue(logs("WKData").contains("init"));

        // This build is not signed with the expected certificate.
        assertEquals("APK signature error.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The activity finishes only after the main looper is advanced five seconds, so the finish
        // is a delayed task, not immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }
}
