/*
 * Lazy process-wide singleton that holds the application and channel once init accepts its
 * arguments. Other modules read the application from here, and it stays null until an init
 * succeeds.
 */
package com.zennora.openapi.common;

import android.app.Application;
import android.text.TextUtils;

import com.zennora.openapi.common.data.DataAgent;

import java.nio.charset.StandardCharsets;

/**
 * Holds the settings that every module of the SDK shares.
 */
public class WKCommon {
    private static WKCommon instance = null;

    private Application application;
    private String channel;
    private boolean overSea = false;

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized WKCommon getInstance() {
        if (instance == null) {
            instance = new WKCommon();
        }
        return instance;
    }

    private WKCommon() {
    }

    /**
     * Returns false, and keeps nothing, when an argument is wrong: a null application, an empty
     * string, or an AES key or IV that is not 16 bytes.
     */
    public synchronized boolean init(Application application, String appId, String aesKey, String aesIv, String md5Key, String channel, DataAgent dataAgent) {
        if (application == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(md5Key) || TextUtils.isEmpty(channel)
                || !isAes128(aesKey) || !isAes128(aesIv)) {
            return false;
        }
        // A later successful call replaces both values.
        this.application = application;
        this.channel = channel;
        return true;
    }

    private static boolean isAes128(String key) {
        // Length is counted in UTF-8 bytes: 16 ASCII characters pass, but 15 ASCII characters plus
        // one "é" make 17 bytes and fail.
        return key != null && key.getBytes(StandardCharsets.UTF_8).length == 16;
    }

    public void setOverSea(boolean overSea) {
        this.overSea = overSea;
    }

    public Application getApplication() {
        return application;
    }

    public String getChannel() {
        return channel;
    }
}
