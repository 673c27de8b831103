/*
 * Gathers install-referrer data for this device and reports it to a remote service. Query
 * refreshes the shared device ids, then either re-sends a referrer already stored by Install or
 * asks the query endpoint on a background thread. The reply comes back through a Handler to
 * returnQuery, which stores it on the shared user. installReferrer parses the referrer, stores a
 * JSON summary on the user and sends the hit request on its own thread. All state is static, so
 * every instance and method shares one user, referrer, GAID, AppsFlyer id and attribute string,
 * and jsonAdsData combines them for the caller.
 */
package com.lornerix.signin2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lornerix.signin2.util.GenericFunc;
import com.lornerix.signin2.util.JsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerHelpers {
    public static final String TAG = "ReferrerHelpers";

    /**
     * os values sent to the service; the code shown here only ever sends OS_ANDROID.
     */
    public static final String OS_IOS = "1";
    public static final String OS_ANDROID = "0";

    public static final String CP_ADS_QUERY_URL = "https://referrer-service.example/index.php/Overseasdis/query";
    public static final String CP_ADS_HIT_URL = "https://referrer-service.example/index.php/Overseasdis/sea";

    /**
     * Message what code for a query reply delivered to handler.
     */
    private static final int RETURN_QUERY = 5;
    /**
     * Shared by all instances and the static methods; it is created by Init, Query or returnQuery,
     * whichever runs first.
     */
    public static ReferrerOnlineUser user = null;

    /**
     * Set only by Install. While it is non-empty, Query re-sends it instead of asking the query
     * endpoint.
     */
    public static String mReferrer = "";
    public static String mGAID = "";
    public static String mAppsFlyerId = "";
    public static String mAttribute = "";

    public ReferrerHelpers() {
    }

    public void Query(Context ctx, int flag) {
        String muid = GenericFunc.GetMUID_lowercase(ctx);
        String mac = GenericFunc.GetMAC_md5_lowercase(ctx);
        String androidid = GenericFunc.GetAndroidID(ctx);
        Log.i(TAG, "Query ... muid: " + muid + ", mac: " + mac + ", androidid: " + androidid);

        // An existing user is kept so that its stored raw data survives; only its ids are
        // refreshed.
        if (user == null) {
            user = new ReferrerOnlineUser(muid, mac, androidid, null);
        } else {
            user.setMuid(muid);
            user.setMac(mac);
            user.setAndroidid(androidid);
        }

        // A referrer that has already been received makes the remote lookup unnecessary, so it is
        // reported again with the current ids.
        if (!TextUtils.isEmpty(mReferrer)) {
            Log.i(TAG, "Prevent query referrer: " + flag + ", exist: " + mReferrer);
            installReferrer(mReferrer);
        } else {
            Log.i(TAG, "Query referrer: " + flag);
            queryCheck(muid, mac, androidid, OS_ANDROID);
        }
    }

    private void queryCheck(final String muid, final String mac, final String androidid, final String os) {
        Thread queryThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Values are appended without URL encoding. For example, muid abc, mac def and
                    // androidid 123 give ?muid=abc&mac=def&androidid=123&os=0 after the query URL.
                    String raw = CP_ADS_QUERY_URL + createQueryURL(muid, mac, androidid, os);
                    Log.i(TAG, "queryCheck: " + raw);

                    if (!TextUtils.isEmpty(raw)) {
                        String rawResult = JsonUtils.executeHttpGet(raw);
                        // A null or empty reply sends no message, so the user's stored raw data
                        // stays as it was.
                        if (!TextUtils.isEmpty(rawResult)) {
                            Log.i(TAG, "queryCheckResult: " + rawResult);
                            Message msg = handler.obtainMessage();
                            msg.what = RETURN_QUERY;
                            Bundle data = new Bundle();
                            data.putString("data", rawResult);
                            msg.obj = data;
                            // The network call runs off the main thread, and handler passes the
                            // reply back to the thread that created this instance, where
                            // returnQuery reads and writes the static user.
                            handler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        queryThread.start();
    }

    private String createQueryURL(String muid, String mac, String androidid, String os) {
        StringBuilder query = new StringBuilder("?");
        query.append("muid=" + muid);
        query.append("&mac=" + mac);
        query.append("&androidid=" + androidid);
        query.append("&os=" + os);
        return query.toString();
    }

    /**
     * Built with the no-argument constructor, this Handler is tied to the looper of the thread
     * that constructs the ReferrerHelpers. The activity constructs it on the main thread, so
     * replies are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RETURN_QUERY:
                    String raw = ((Bundle)msg.obj).getString("data");
                    ReferrerHelpers.this.returnQuery(raw);
                    break;
            }
        }
    };

    /**
     * The fields are parsed only for logging; what is kept is the whole raw reply, and only when
     * it is valid JSON, because a JSONException skips the store.
     */
    private void returnQuery(String raw) {
        Log.i(TAG, raw);

        try {
            JSONObject jo = new JSONObject(raw);

            String muid = jo.optString("muid").trim();
            String mac = jo.optString("mac").trim();
            String androidid = jo.optString("androidid").trim();
            String source = jo.optString("source").trim();
            String medium = jo.optString("medium").trim();
            String referrer = jo.optString("referrer").trim();

            Log.i(TAG, "muid: " + muid);
            Log.i(TAG, "mac: " + mac);
            Log.i(TAG, "androidid: " + androidid);
            Log.i(TAG, "source: " + source);
            Log.i(TAG, "medium: " + medium);
            Log.i(TAG, "referrer: " + referrer);

            if (user == null) {
                user = new ReferrerOnlineUser(muid, mac, androidid, raw);
            } else {
                user.setRaw(raw);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared user outright, dropping any raw data stored on the previous one.
     */
    public static void Init(Context ctx) {
        String muid = GenericFunc.GetMUID_lowercase(ctx);
        String mac = GenericFunc.GetMAC_md5_lowercase(ctx);
        String androidid = GenericFunc.GetAndroidID(ctx);

        Log.i(TAG, "Init ... muid: " + muid + ", mac: " + mac + ", androidid: " + androidid);

        user = new ReferrerOnlineUser(muid, mac, androidid, null);
    }

    public static void Install(String referrer) {
        // The referrer is stored first so that later Query calls re-send it rather than asking the
        // service.
        mReferrer = referrer;
        installReferrer(referrer);
    }

    public static void installReferrer(String referrer) {
        // Splits the referrer into key=value pairs. A pair lacking a key or a value is skipped,
        // only the text before a second '=' is kept, and a repeated key keeps its last value. For
        // utm_source=abc&utm_medium=cpc&x, source is abc, medium is cpc and x is dropped.
        String[] pairs = referrer.split("&");
        Map<String, String> referrerParams = new HashMap<>();
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            String key = "";
            String value = "";
            if (kv.length > 0) key = kv[0];
            if (kv.length > 1) value = kv[1];
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) continue;
            referrerParams.put(key, value);
        }

        // Either value is null when the referrer lacks that key; the query below then carries an
        // empty source or medium.
        String source = referrerParams.get("utm_source");
        String medium = referrerParams.get("utm_medium");

        String os = OS_ANDROID;
        long timestamp = System.currentTimeMillis();
        String muid = "";
        String mac = "";
        String androidid = "";
        // Without a user the ids stay empty and no summary is stored, but the hit request is still
        // sent.
        if (user != null) {
            muid = user.getMuid();
            mac = user.getMac();
            androidid = user.getAndroidid();

            try {
                JSONObject jo = new JSONObject();
                jo.put("muid", muid);
                jo.put("mac", mac);
                jo.put("androidid", androidid);
                jo.put("os", os);
                jo.put("timestamp", timestamp);
                jo.put("gaid", mGAID);
                jo.put("appsflyerid", mAppsFlyerId);
                jo.put("source", source);
                jo.put("medium", medium);
                jo.put("referrer", referrer);

                String raw = jo.toString();
                // This summary becomes the user raw data that jsonAdsData later returns with the
                // ad ids added.
                user.setRaw(raw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        StringBuilder query = new StringBuilder("?");
        query.append("muid=" + muid);
        query.append("&mac=" + mac);
        query.append("&androidid=" + androidid);
        query.append("&os=" + os);
        query.append("&timestamp=" + timestamp);
        try {
            query.append("&gaid=");
            // An empty id is sent as a bare key, as in &gaid=, while other values are URL-encoded
            // as UTF-8; muid, mac, androidid and timestamp are appended as they are.
            if (!TextUtils.isEmpty(mGAID)) query.append(URLEncoder.encode(mGAID, "utf-8"));
            query.append("&appsflyerid=");
            if (!TextUtils.isEmpty(mAppsFlyerId)) query.append(URLEncoder.encode(mAppsFlyerId, "utf-8"));
            query.append("&source=");
            if (!TextUtils.isEmpty(source)) query.append(URLEncoder.encode(source, "utf-8"));
            query.append("&medium=");
            if (!TextUtils.isEmpty(medium)) query.append(URLEncoder.encode(medium, "utf-8"));
            query.append("&referrer=");
            if (!TextUtils.isEmpty(referrer)) query.append(URLEncoder.encode(referrer, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String params = query.toString();

        // Fire-and-forget: the reply is only logged, and no state changes because of it.
        Thread installThread = new Thread() {
            @Override
            public void run() {
                try {
                    String raw = CP_ADS_HIT_URL + params;
                    Log.i(TAG, "install: " + raw);

                    String rawResult = JsonUtils.executeHttpGet(raw);
                    Log.i(TAG, "installResult: " + rawResult);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        installThread.start();
    }

    public static void SetGAID(String GAID) {
        mGAID = GAID;
    }

    public static void SetAppsFlyerId(String appsFlyerId) {
        mAppsFlyerId = appsFlyerId;
    }

    public static void SetAttribute(String attribute) {
        mAttribute = attribute;
    }


    // Merges the stored referrer data with the attribution data and adds the ad ids;
    // on a parse failure the unmerged data is returned.
    public static String jsonAdsData() {
        // raw is null when no user exists, and the checks below treat null the same as empty.
        String raw = null;
        if (user != null) raw = user.getRaw();

        String result = raw;
        // With neither source, the result holds only the two ad ids, for example
        // {"gaid":"g","appsflyerid":"a"}.
        if ((TextUtils.isEmpty(raw)) && (TextUtils.isEmpty(mAttribute))) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("gaid", mGAID);
                jo.put("appsflyerid", mAppsFlyerId);
                result = jo.toString();
            } catch (JSONException e) {
            } catch (Exception e) {
            }
        } else if (TextUtils.isEmpty(mAttribute)) {
            try {
                // With only raw, the ids are added to it; if raw is not valid JSON, the result
                // stays the plain raw string.
                JSONObject jo = new JSONObject(raw);
                jo.put("gaid", mGAID);
                jo.put("appsflyerid", mAppsFlyerId);
                result = jo.toString();
            } catch (JSONException e) {
            } catch (Exception e) {
            }
        } else if (TextUtils.isEmpty(raw)) {
            try {
                // With only the attribute, the ids are added to it, and the result falls back to
                // the plain attribute string if it is not JSON.
                JSONObject baseObj = new JSONObject(mAttribute);
                baseObj.put("gaid", mGAID);
                baseObj.put("appsflyerid", mAppsFlyerId);
                result = baseObj.toString();
            } catch (JSONException e) {
                result = mAttribute;
            } catch (Exception e) {
                result = mAttribute;
            }
        } else {
            try {
                // With both, attribute keys overwrite matching raw keys and the ids then overwrite
                // both. For example, raw {"source":"a","muid":"m"} with attribute {"source":"b"}
                // gives source b and muid m. On failure the result stays raw, without the
                // attribute.
                JSONObject jo = new JSONObject(raw);
                JSONObject attr = new JSONObject(mAttribute);

                Iterator<String> iterator = attr.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = attr.opt(key);
                    jo.put(key, value);
                }
                jo.put("gaid", mGAID);
                jo.put("appsflyerid", mAppsFlyerId);
                result = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
