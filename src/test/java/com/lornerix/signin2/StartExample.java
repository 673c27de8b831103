/*
 * Runs MainActivity through setup with a referrer server listening on port 443, starts the Google
 * and Facebook helpers, and prints every log line Robolectric captured.
 */
package com.lornerix.signin2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ReferrerServer;

/**
 * Starts the program as the game does, and prints what reached Unity and the services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, so its port is released even when startup
        // throws.
        ReferrerServer referrerServer = new ReferrerServer(443);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            GoogleHelpers.Start();
            FacebookHelpers.Start();
            // The sleep lets background work post its results, and idling the main looper then
            // runs those callbacks before the logs are printed.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println(item.tag + ": " + item.msg);
            }
        } finally {
            referrerServer.stop();
        }
    }
}
