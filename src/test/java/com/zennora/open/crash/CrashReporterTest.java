package com.zennora.open.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONObject report(Throwable error, boolean forceUnknownType) throws Exception {
        return new JSONObject(new CrashReporter(context, error, forceUnknownType).toJson());
    }

    private static Throwable thrownFrom(String className) {
        Throwable error = new RuntimeException("x");
        error.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "F.java", 1)});
        return error;
    }

    @Test
    public void longTraceKeepsHeadAndTail() throws Exception {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 1000; i++) message.append("0123456789");
        String trace = report(new RuntimeException(message.toString()), false)
                .getJSONObject("exceptionInfo").getString("stackTrace");
        assertEquals(4095 + 6 + 4095, trace.length());
        assertTrue(trace.startsWith("java.lang.RuntimeException: 0123456789"));
        assertEquals("......", trace.substring(4095, 4101));
    }

    @Test
    public void typeFollowsTheFramesUnlessForced() throws Exception {
        assertEquals(1, report(thrownFrom("com.example.Game"), false).getInt("type"));
        assertEquals(99, report(thrownFrom("com.zennora.data.open.WKData"), false).getInt("type"));
        assertEquals(97, report(thrownFrom("com.lantern.push.Push"), false).getInt("type"));
        assertEquals(98, report(thrownFrom("com.zennora.data.open.WKData"), true).getInt("type"));
    }

    @Test
    public void onlyANonEmptyObjectIsJson() {
        assertTrue(CrashReporter.isJsonObject(" {\"type\":1} "));
        assertFalse(CrashReporter.isJsonObject("{}"));
        assertFalse(CrashReporter.isJsonObject("[1]"));
        assertFalse(CrashReporter.isJsonObject(""));
        assertFalse(CrashReporter.isJsonObject(null));
        assertFalse(CrashReporter.isJsonObject("{\"type\":"));
    }
}
