/*
 * Replaces the process-wide default uncaught exception handler with one that builds a
 * CrashReporter report from the error and the application held in WKCommon.
 */
package com.zennora.open.crash;

import android.util.Log;

import com.zennora.openapi.common.WKCommon;

/**
 * The crash module, started by WKConfig. It logs each uncaught exception as a crash record under
 * the tag "WKCrash", then hands the exception on to the handler that was there before.
 */
public class WKCrash {
    private static final String TAG = "WKCrash";

    static void init() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                try {
                    CrashReporter reporter = new CrashReporter(WKCommon.getInstance().getApplication(), error, false);
                    String json = reporter.toJson();
                    // Only output that parses as a JSON object is logged.
                    if (CrashReporter.isJsonObject(json)) {
                        Log.e(TAG, json);
                    }
                } catch (Throwable ignored) {
                }
                // Any failure while building the report is ignored, so the earlier handler still
                // receives the original error.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
