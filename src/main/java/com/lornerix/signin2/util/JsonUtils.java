/*
 * A single HTTP GET helper for text responses; it blocks the calling thread until the whole body
 * is read.
 */
package com.lornerix.signin2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonUtils {

    /**
     * Sends a GET to url and returns the response body as UTF-8 text. An error status throws.
     */
    public static String executeHttpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Bytes are collected in 4096-byte chunks and decoded once at the end, so a UTF-8
            // character split across two reads still decodes correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // disconnect runs even when getInputStream throws.
            conn.disconnect();
        }
    }
}
