package com.lornerix.signin2;

public class AceSecurity {

    // ---- AES key section ----
    // AES key must be 16 bytes, therefore AES-128
    public static String getWifikeyAesKey() {
        return "YOUR_AES_KEY_16B";
    }

    /**
     * The IV string is 16 characters, one AES block, so it stays 16 bytes only while every
     * character encodes to a single byte.
     */
    public static String getWifikeyAesIV() {
        return "YOUR_AES_IV_16BY";
    }

    // ---- MD5 key section ----
    public static String getWifikeyMd5Key() {
        return "YOUR_MD5_KEY";
    }

    // ---- AppsFlyer key section ----
    public static String getAppsflyerDevKey() {
        return "YOUR_APPSFLYER_DEV_KEY";
    }

    // Expected signing certificate fingerprint, lowercase hex without separators
    public static String getApkSignature() {
        return "77166e43f62a566aafa3df5895c06bad";
    }
}
