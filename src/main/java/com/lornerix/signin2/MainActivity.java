/*
 * Hosts the Unity player and ties app start-up to analytics and install attribution. onCreate
 * first runs the permission step, which starts WkHelpers and a ReferrerHelpers query with a flag
 * that records which path got there. It then compares two APK signatures and closes the activity
 * five seconds after a mismatch. The lifecycle callbacks forward resume and pause to WkHelpers and
 * destroy to GoogleHelpers, while the public Get and Set methods return device and ad identifiers
 * and turn keyed JSON events into WkHelpers log calls.
 */
package com.lornerix.signin2;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lornerix.signin2.util.GenericFunc;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    public static final String TAG = "WkHelpers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission step runs before the signature check, so initialization and the referrer
        // query have already started even when the signatures later turn out not to match.
        checkPermission();
        AppsFlyerHelpers.activityOnCreate(this);

        String sign1 = GenericFunc.getApkSignature(this);
        String sign2 = AceSecurity.getApkSignature();
        Log.i(TAG, "sign1: " + sign1);
        Log.i(TAG, "sign2: " + sign2);

        // The comparison ignores case, so the same signature written in upper-case and in
        // lower-case hex still counts as a match.
        if (sign1.equalsIgnoreCase(sign2)) {
            Log.i(TAG, "APK signature success.");
        } else {
            Toast.makeText(this, "APK signature error.", Toast.LENGTH_SHORT).show();
            // Created on the main thread, this Handler runs finish() there after 5000 ms, which
            // leaves the toast time to show; the activity keeps running until then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 5000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WkHelpers.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WkHelpers.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // GoogleHelpers is released before the superclass tears the activity down.
        GoogleHelpers.oDestroy();
        super.onDestroy();
    }

    /**
     * Prefers the GAID held by GoogleHelpers and falls back to the Android ID when that GAID is
     * null or empty, so the result is either an ad id or the Android ID.
     */
    public String GetIMEI() {
        String gaid = GoogleHelpers.GAID;
        if (TextUtils.isEmpty(gaid)) gaid = GenericFunc.GetAndroidID(this);
        return gaid;
    }

    public String GetAndroidID() {
        return GenericFunc.GetAndroidID(this);
    }

    public String GetDeviceInfo() {
        return GenericFunc.getDeviceInfo(this);
    }

    private void checkPermission() {
        // Below API 23 there are no runtime permissions, so initialization runs at once with flag
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            WkHelpers.init(getApplication(), 1);
            new ReferrerHelpers().Query(this, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Holds the permissions still to be requested. When it is empty, WkHelpers and the
        // referrer query start at once with flag 2; otherwise the request result arrives later in
        // onRequestPermissionsResult.
        List<String> lackedPermission = new ArrayList<>();

        if (lackedPermission.size() == 0) {


            WkHelpers.init(getApplication(), 2);
            new ReferrerHelpers().Query(this, 2);
        } else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, REQUESTCODE);
        }
    }

    /**
     * Request code that lets onRequestPermissionsResult tell its own request apart from others.
     */
    private static final int REQUESTCODE = 0x123;

    /**
     * Returns false at the first denied entry; an empty array counts as all granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Initialization with flag 3 needs both the matching request code and every permission
        // granted; any other result is only logged, and nothing is initialized.
        if (requestCode == REQUESTCODE && hasAllPermissionsGranted(grantResults)) {


            WkHelpers.init(getApplication(), 3);
            new ReferrerHelpers().Query(this, 3);
        } else {
            Log.i(TAG, "权限被拒绝，程序无法继续运行");
        }
    }

    /**
     * Returns the referrer and attribution JSON combined by ReferrerHelpers.jsonAdsData.
     */
    public String GetAdsInfo() {
        return ReferrerHelpers.jsonAdsData();
    }

    /**
     * Dispatches on key ignoring case, so key must not be null. value is a JSON object whose
     * fields depend on the key. A parse failure is printed and the WkHelpers call is skipped, and
     * keys that match no branch are only logged.
     */
    public void SetRoleData(String key, String value) {
         if (key.equalsIgnoreCase("onRegister")) {
             try {
                 JSONObject jsonObject = new JSONObject(value);

                 String provider = jsonObject.optString("provider");
                 String userId = jsonObject.optString("userId");

                 WkHelpers.LogRegister(provider, userId);
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         } else if (key.equalsIgnoreCase("onProfileSignIn")) {
             try {
                 JSONObject jsonObject = new JSONObject(value);

                 String provider = jsonObject.optString("provider");
                 String userId = jsonObject.optString("userId");

                 WkHelpers.LogProfileSignIn(provider, userId);
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         } else if (key.equalsIgnoreCase("onProfileSignOff")) {
             // Sign-off carries no data, so value is not parsed.
             WkHelpers.LogProfileSignOff();
         } else if (key.equalsIgnoreCase("onReward")) {
             try {
                 JSONObject jsonObject = new JSONObject(value);

                 String s_virtualCurrencyAmount = jsonObject.optString("virtualCurrencyAmount");
                 // optString gives an empty string for a missing field, and Integer.valueOf then
                 // throws NumberFormatException, which the catch absorbs. For example,
                 // {"virtualCurrencyAmount":"50","reason":"daily"} logs a reward of 50.
                 int virtualCurrencyAmount = Integer.valueOf(s_virtualCurrencyAmount);
                 String reason = jsonObject.optString("reason");

                 WkHelpers.LogReward(virtualCurrencyAmount, reason);
             } catch (JSONException | NumberFormatException e) {
                 e.printStackTrace();
             }
         } else if (key.equalsIgnoreCase("onPurchase")) {
             try {
                 JSONObject jsonObject = new JSONObject(value);

                 String item = jsonObject.optString("item");
                 String s_itemNumber = jsonObject.optString("itemNumber");
                 int itemNumber = Integer.valueOf(s_itemNumber);
                 String s_virtualCurrencyAmount = jsonObject.optString("virtualCurrencyAmount");
                 int virtualCurrencyAmount = Integer.valueOf(s_virtualCurrencyAmount);

                 WkHelpers.LogPurchase(item, itemNumber, virtualCurrencyAmount);
             } catch (JSONException | NumberFormatException e) {
                 e.printStackTrace();
             }
         } else if (key.equalsIgnoreCase("onUse")) {
             try {
                 JSONObject jsonObject = new JSONObject(value);

                 String item = jsonObject.optString("item");
                 String s_itemNumber = jsonObject.optString("itemNumber");
                 int itemNumber = Integer.valueOf(s_itemNumber);

                 WkHelpers.LogUse(item, itemNumber);
             } catch (JSONException | NumberFormatException e) {
                 e.printStackTrace();
             }
         } else if (key.equalsIgnoreCase("setCurrentServerId")) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                String currentServerId = jsonObject.optString("currentServerId");
                WkHelpers.LogSetCurrentServerId(currentServerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
         } else if (key.equalsIgnoreCase("newRole")) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                String roleId = jsonObject.optString("roleId");
                WkHelpers.LogNewRole(roleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
         } else if (key.equalsIgnoreCase("loginRole")) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                String roleId = jsonObject.optString("roleId");
                WkHelpers.LogLoginRole(roleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
         }

        // Every call ends with this log of the raw key and value, whether a branch matched or not.
        String msg = String.format("key: %s, value: %s", key, value);
        Log.i(TAG, msg);
    }
}
