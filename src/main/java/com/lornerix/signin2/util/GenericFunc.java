/*
 * Static helpers that read device ids and the signing certificate and return each as lowercase MD5
 * hex, plus a JSON summary of the device. The hashed getters catch every exception and fall back
 * to "". GetAndroidID returns the setting as stored, with no try block and no fallback.
 */
package com.lornerix.signin2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device ids and the APK signature. Each id getter returns "" when the value can't be read.
 */
public class GenericFunc {

    public static String GetAndroidID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MD5 of the device id (IMEI). The app asks for no phone permission, so this is often "".
     */
    public static String GetMUID_lowercase(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return md5_lowercase(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetMAC_md5_lowercase(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return md5_lowercase(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * MD5 of the first signing certificate, lowercase hex without separators.
     */
    public static String getApkSignature(Context ctx) {
        try {
            Signature[] signatures = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is hashed; an empty array throws inside the try and gives
            // "".
            return md5_lowercase(signatures[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceInfo(Context ctx) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("brand", Build.BRAND);
            jo.put("model", Build.MODEL);
            jo.put("release", Build.VERSION.RELEASE);
            jo.put("androidid", GetAndroidID(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    private static String md5_lowercase(String text) throws Exception {
        // Null or empty text returns "" without hashing.
        if (TextUtils.isEmpty(text)) return "";
        return md5_lowercase(text.getBytes("UTF-8"));
    }

    private static String md5_lowercase(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // b & 0xff turns the signed byte into 0..255 so it prints as two hex digits, e.g. -1
            // becomes "ff"; the 16-byte MD5 digest gives 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
