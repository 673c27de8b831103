/*
 * Connects a Unity game to Google Sign-In, Play billing and the FacebookHelpers, AppsFlyerHelpers
 * and WkHelpers event loggers, and returns every result to Unity as a string message sent to a
 * named game object. Start creates the single instance, attaches it as a retained fragment to
 * Unity's current activity and builds the static sign-in client and BillingManager, so it must run
 * before the other calls. Sign-in either reuses the cached account or opens the sign-in screen,
 * whose result returns through onActivityResult. In both cases the account goes into the static
 * user field that the getters read. Pay leads to payResultListener caching the purchases as JSON,
 * which Unity later hands back to Consume.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lornerix.signin2.util.BillingManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework Fragment so it can start the sign-in activity and receive that activity's
 * result. Most state is static, so the Instance created by Start and the two static clients are
 * shared by every caller.
 */
public class GoogleHelpers extends Fragment {
    public static final String TAG = "GoogleHelpers";
    /**
     * Request code that onActivityResult compares against to pick out the sign-in screen's result
     * from any other result delivered to this fragment.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Holds the fragment created by Start and stays null until Start runs.
     */
    public static GoogleHelpers Instance = null;

    /**
     * Name of the Unity game object that receives every message sendUnityMessage posts. The
     * callback names below are method names on that object, one per kind of result. They are
     * public and non-final, so they can be changed before the calls they affect.
     */
    public static String UnityObjectName = "_GoogleHelpersGO";
    public static String OnSignInCallback = "OnGoogleSignIn";
    public static String OnSignOutCallback = "OnGoogleSignOut";
    public static String OnAccessRevokedCallback = "OnGoogleAccessRevoked";
    public static String OnExitCallback = "OnGoogleExit";
    public static String OnMessageCallback = "OnGoogleMessage";
    public static String OnPayCallback = "OnGooglePay";
    public static String OnConsumeCallback = "OnGoogleConsume";

    /**
     * Taken from UnityPlayer.currentActivity in Start and used as the context for the sign-in
     * client, the BillingManager and the task listeners. showToast fills it in if it is still
     * null.
     */
    private static Activity mainUnityPlayerActivity = null;
    /**
     * isConnected requires this to be true as well as a held user. It starts true, and SignIn
     * reports "Session is null" whenever it is false.
     */
    private static boolean bInitial = true;
    private static String mChannelId = "google";
    /**
     * Both clients are static and built by Start. SignIn, SignOut, RevokeAccess and Exit fall back
     * to immediate messages when the sign-in client is null. Pay and Consume report the services
     * error while mBillingManager is null, including after oDestroy.
     */
    private static GoogleSignInClient mGoogleSignInClient = null;
    private static BillingManager mBillingManager = null;
    /**
     * Keeps its initial value until the background thread in getGAID reads the advertising ID, so
     * a reader may see the old value if it checks before that thread finishes.
     */
    public static String GAID = "";
    /**
     * The signed-in account. It is replaced on each successful sign-in and cleared on sign-out or
     * a failed sign-in, and isConnected and the four account getters depend on it.
     */
    private static GoogleOnlineUser user = null;

    // helper IAP SKU ID to fixed USD price in cents
    public static Map<String, Integer> iap2fee = new HashMap<String, Integer>(){
        {
            // logPayStart and logPurchasedAfterConsume use these values in place of Play's
            // localized price for any listed SKU. For example, 999 becomes 9.99 and "US$9.99".
            // Several SKUs share a fee, and a SKU not listed here keeps Play's own price and
            // currency.
            put("com.lornerix.oceantradekings.1points",                  99);
            put("com.lornerix.oceantradekings.50points",                 99);
            put("com.lornerix.oceantradekings.500points",                999);
            put("com.lornerix.oceantradekings.1500points",               2999);
            put("com.lornerix.oceantradekings.2500points",               4999);
            put("com.lornerix.oceantradekings.5000points",               9999);
            put("com.lornerix.oceantradekings.10000points",              19999);
            put("com.lornerix.oceantradekings.280points",                1999);
            put("com.lornerix.oceantradekings.180points",                3999);
            put("com.lornerix.oceantradekings.480points",                8999);
            put("com.lornerix.oceantradekings.20000points",              39999);

            put("com.lornerix.oceantradekings.49points",                 99);
            put("com.lornerix.oceantradekings.490points",                999);
            put("com.lornerix.oceantradekings.1490points",               2999);
            put("com.lornerix.oceantradekings.2490points",               4999);
            put("com.lornerix.oceantradekings.4990points",               9999);
            put("com.lornerix.oceantradekings.9990points",               19999);
            put("com.lornerix.oceantradekings.19990points",              39999);

            put("com.lornerix.oceantradekings.40points",                 199);
            put("com.lornerix.oceantradekings.5880points",               8999);

            put("com.lornerix.oceantradekings.600xianshi1",              99);
            put("com.lornerix.oceantradekings.1800xianshi1",             349);
            put("com.lornerix.oceantradekings.3000xianshi1",             499);

            put("com.lornerix.oceantradekings.600xinshou1",              99);
            put("com.lornerix.oceantradekings.1800xinshou1",             349);
            put("com.lornerix.oceantradekings.3000xinshou1",             499);
            put("com.lornerix.oceantradekings.6800xinshou1",             999);
            put("com.lornerix.oceantradekings.12800xinshou1",            1999);
        }
    };

    /**
     * Details of the last purchase reported by onPurchasesUpdated, exposed through the Get methods
     * and cleared by Pay before each new flow. When one update holds several purchases, these
     * fields end up with the last one.
     */
    private String mOrderNo = "";
    private String mSku = "";
    private String mPurchaseData = "";
    private String mSignature = "";
    /**
     * Written by onPurchasesUpdated and sent to Unity in the OK pay message. ConsumeTest replays
     * it into Consume, which expects exactly this array shape.
     */
    private String mCachedPurchaseData = ""; // [ { "json": string, "signature": string } ] ..., json and signature is important for validation

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the fragment keeps this object and its instance fields, such as the purchase
        // details, when the activity is recreated after a configuration change.
        setRetainInstance(true);
    }

    /**
     * Must be called before the other methods, because it creates Instance, captures the activity
     * and builds the static clients. Calling it again replaces Instance and both clients and adds
     * another fragment under the same tag.
     */
    public static void Start() {
        Instance = new GoogleHelpers();

        // 主线程
        mainUnityPlayerActivity = UnityPlayer.currentActivity;
        // commit() only schedules the add, so the fragment becomes attached a little later. SignIn
        // needs it attached before it can start the sign-in activity from the fragment.
        mainUnityPlayerActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
        Instance.buildGoogleApiClient();
    }

    /**
     * Builds the sign-in client with the default options plus email, and a BillingManager that
     * reports to payResultListener. It then sends a plain text note to OnMessageCallback.
     */
    private void buildGoogleApiClient() {
        // Construct a GoogleSignInOptions object with the sign-in options specific to your app.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(mainUnityPlayerActivity, gso);

        // Billing Manager
        mBillingManager = new BillingManager(mainUnityPlayerActivity, payResultListener);

        logUnityMessage("Start Google");
    }

    /**
     * Static teardown that releases the BillingManager and nulls it. After this, Pay and Consume
     * answer with the services error until Start builds a new one; sign-in state is left
     * untouched.
     */
    public static void oDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
            mBillingManager = null;
        }
    }

    /**
     * Runs on a new thread because getAdvertisingIdInfo blocks and may not be called on the main
     * thread. On success it stores the ID in GAID and passes it to ReferrerHelpers. Any of the
     * caught exceptions leaves GAID unchanged, skips ReferrerHelpers and logs nothing.
     */
    public static void getGAID(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    GAID = info.getId();
                    Log.i(TAG, "GAID: " + GAID);
                    ReferrerHelpers.SetGAID(GAID);

                } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                }
            }
        }
                .start();
    }

    /**
     * Returns the channel string "google"; nothing in this class assigns mChannelId.
     */
    public String GetChannelId() {
        return mChannelId;
    }

    /**
     * There are four outcomes, all answered on OnSignInCallback. A cached device account is
     * reported as success at once, with no screen. Otherwise, when not connected, the sign-in
     * screen is launched and the answer comes later from handleSignInResult. If a user is already
     * held, success is sent again. A null sign-in client or a false bInitial gives
     * ERROR_SIGN_IN_FAILED.
     */
    public void SignIn() {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainUnityPlayerActivity);
        // The cached account found by getLastSignedInAccount signs a returning player in silently,
        // and this path logs a login through AppsFlyerHelpers on every call that takes it.
        if (account != null) {
            // Signed in successfully, show authenticated UI.

            Log.i(TAG, "account: " + account.toString());

            String id = account.getId();
            String idToken = account.getIdToken();
            String email = account.getEmail();
            String displayName = account.getDisplayName();
            Uri photoUrl = account.getPhotoUrl();

            Log.i(TAG, "id: " + id);
            Log.i(TAG, "idToken present: " + (idToken != null));
            Log.i(TAG, "email: " + email);
            Log.i(TAG, "displayName: " + displayName);
            Log.i(TAG, "photoUrl: " + photoUrl);

            // Replaces any previously held user, so the getters report this account from now on.
            user = new GoogleOnlineUser(id, idToken, email, displayName);

            String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn success");
            sendUnityMessage(OnSignInCallback, msg);

            AppsFlyerHelpers.LogLogin();

            return;
        }

        if (bInitial && mGoogleSignInClient != null) {
            if (!isConnected()) {
                // Launch the Google sign-in UI; the result arrives in onActivityResult.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);

            } else {
                String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn already connected");
                sendUnityMessage(OnSignInCallback, msg);
            }
        } else {
            String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, "SignIn: Session is null");
            sendUnityMessage(OnSignInCallback, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Only the sign-in request code is handled here; any other result just reaches the
        // superclass.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult(ApiException.class) throws the task's ApiException when sign-in failed, so the
     * catch block is the failure path. Success mirrors the cached-account branch of SignIn: it
     * stores the user, reports OK and logs a login.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask){
        Log.i(TAG, "handleSignInResult, isComplete: " + completedTask.isComplete() + ", isSuccessful: " + completedTask.isSuccessful() + ", isCanceled: " + completedTask.isCanceled());

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.i(TAG, "account: " + account.toString());

            String id = account.getId();
            String idToken = account.getIdToken();
            String email = account.getEmail();
            String displayName = account.getDisplayName();
            Uri photoUrl = account.getPhotoUrl();

            Log.i(TAG, "id: " + id);
            Log.i(TAG, "idToken present: " + (idToken != null));
            Log.i(TAG, "email: " + email);
            Log.i(TAG, "displayName: " + displayName);
            Log.i(TAG, "photoUrl: " + photoUrl);

            user = new GoogleOnlineUser(id, idToken, email, displayName);

            {
                String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn success");
                sendUnityMessage(OnSignInCallback, msg);
            }

            AppsFlyerHelpers.LogLogin();

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            final String message = "signInResult:failed code=" + e.getStatusCode();

            Log.w(TAG, message);

            // Clearing the user means a failed attempt also drops any earlier session, so
            // isConnected turns false and the getters return null.
            user = null;

            String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, message);
            sendUnityMessage(OnSignInCallback, msg);
        }
    }

    /**
     * Acts only while a user is held; otherwise Unity gets just a plain text note and no
     * OnSignOutCallback. With a client, the user is cleared in logoutListener after the sign-out
     * task completes. Without one, it is cleared at once.
     */
    public void SignOut() {
        if (isConnected()) {
            Log.i(TAG, "onLogout");
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut().addOnCompleteListener(mainUnityPlayerActivity, logoutListener);
            } else {
                user = null;

                String msg = Shared.jsonMessage(Shared.ST_OK, "SignOut success");
                sendUnityMessage(OnSignOutCallback, msg);
            }
        } else {
            logUnityMessage("Cannot sign out when not signed in.");
        }
    }

    /**
     * Revokes the app's access through the client and answers on OnAccessRevokedCallback from
     * revokeAccessListener. It does not clear user, so the getters keep returning the old account.
     * Without a client it reports success at once.
     */
    public void RevokeAccess() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(mainUnityPlayerActivity, revokeAccessListener);
        } else {
            String msg = Shared.jsonMessage(Shared.ST_OK, "RevokeAccess success");
            sendUnityMessage(OnAccessRevokedCallback, msg);
        }
    }

    /**
     * Makes the same revokeAccess call as RevokeAccess, but answers on OnExitCallback through
     * exitListener. Like RevokeAccess, it leaves user as it is.
     */
    public void Exit() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(mainUnityPlayerActivity, exitListener);
        } else {
            String msg = Shared.jsonMessage(Shared.ST_OK, "Exit success");
            sendUnityMessage(OnExitCallback, msg);
        }
    }

    /**
     * Connected means only that bInitial is true and a user object is held; no check is made
     * against the sign-in service.
     */
    private boolean isConnected() {
        return bInitial && user != null;
    }

    @Nullable
    public String GetOpenId() {
        // Each account getter returns null unless connected. GetAccessToken returns the ID token
        // captured at sign-in, which may itself be null.
        return isConnected() && user!=null ? user.getId() : null;
    }

    @Nullable
    public String GetAccessToken() {
        return isConnected() && user!=null ? user.getIdToken() : null;
    }

    @Nullable
    public String GetNickname() {
        return isConnected() && user!=null ? user.getDisplayName() : null;
    }

    @Nullable
    public String GetEmail() {
        return isConnected() && user!=null ? user.getEmail() : null;
    }

    @Nullable
    public String GetAccountInfo() {
        // Always returns null, connected or not.
        return null;
    }

    /**
     * Forward a game event, selected by key, to the Facebook and AppsFlyer trackers.
     **/
    public void SetData(String key, String value) {
        // Keys match ignoring case, so "LevelUp" takes the levelup branch, and an unknown key is
        // only logged. key must be non-null. For "rate", the value must parse as a double: "4.5"
        // gives 4.5, while "five" throws NumberFormatException before anything is logged.
        if (key.equalsIgnoreCase("register"))
        {
            FacebookHelpers.LogCompletedRegistration();
            AppsFlyerHelpers.LogCompletedRegistration();
        }
        else if (key.equalsIgnoreCase("levelup"))
        {
            FacebookHelpers.LogAchievedLevel(value);
            AppsFlyerHelpers.LogAchievedLevel(value);
        }
        else if (key.equalsIgnoreCase("tutorialcompletes"))
        {
            FacebookHelpers.LogCompletedTutorial();
            AppsFlyerHelpers.LogCompletedTutorial();
        }
        else if (key.equalsIgnoreCase("unlock"))
        {
            FacebookHelpers.LogUnlockedAchievement(value);
            AppsFlyerHelpers.LogUnlockedAchievement(value);
        }
        else if (key.equalsIgnoreCase("rate"))
        {
            double ratingGiven = Double.valueOf(value);
            FacebookHelpers.LogRate(ratingGiven);
            AppsFlyerHelpers.LogRate(ratingGiven);
        }

        // Runs for every key, matched or not, after any tracker calls.
        final String msg = String.format("key: %s, value: %s", key, value);
        Log.i(TAG, msg);
    }

    //
    // helper
    //
    private void sendUnityMessage(String methodName, String parameter) {
        // Java gets nothing back from Unity, so every outcome in this class is reported only
        // through these one-way string messages.
        UnityPlayer.UnitySendMessage(UnityObjectName, methodName, parameter);
    }

    private void logUnityMessage(String message) {
        // Sends the raw text to OnMessageCallback, unlike the result callbacks, which receive a
        // Shared.jsonMessage string.
        sendUnityMessage(OnMessageCallback, message);
    }

    private void showToast(String message) {
        // Falls back to Unity's current activity when no activity has been captured yet, for
        // example before Start.
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        Toast.makeText(mainUnityPlayerActivity, message, Toast.LENGTH_SHORT).show();
    }



    //
    // pay
    //
    public void PayTest() {
        // Starts a purchase of a fixed SKU that iap2fee lists at 99 cents.
        Pay("com.lornerix.oceantradekings.1points");
    }

    /**
     * The outcome arrives later through payResultListener, not as a return value. Clearing first
     * keeps the getters, and the order number logged on cancel or failure, from carrying over the
     * previous purchase.
     */
    public void Pay(String skuId) {
        // clear pervious data
        clearPurchaseData();

        // Without a BillingManager the flow never starts, and the services error goes straight to
        // OnPayCallback.
        if (mBillingManager == null) {

            String message = "You dont have google play services installed, or you have to update it.";
            String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);

            sendUnityMessage(OnPayCallback, msg);

        } else {

            // initiate purchase flow, will call payResultListener if finish
            mBillingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);

        }
    }

    /**
     * Registered with BillingManager in buildGoogleApiClient. Purchase outcomes go to
     * OnPayCallback and consume outcomes to OnConsumeCallback, each also recorded through
     * WkHelpers.
     */
    BillingManager.BillingUpdatesListener payResultListener = new BillingManager.BillingUpdatesListener() {

        @Override
        public void onBillingClientSetupFinished() {
            Log.i(TAG, "onBillingClientSetupFinished");
        }

        @Override
        public void onConsumeFinished(String token, int result, String sku, String attach, String orderId) {
            Log.i(TAG, "onConsumeFinished, token: " + token + ", result: " + result + ", attach: " + attach);

            // On OK, Unity receives the attach string that Consume built, so it can match which
            // purchase element was consumed. Only then is the purchase logged to the trackers and
            // marked paid. Every other result is reported to Unity and WkHelpers with its numeric
            // code appended to the message.
            if (result == BillingClient.BillingResponse.OK) {
                // Consumed: notify Unity and log the purchase
                {
                    final String msg = Shared.jsonMessage(Shared.ST_OK, attach);
                    sendUnityMessage(OnConsumeCallback, msg);
                }

                // The SKU lookup is asynchronous, so the tracker purchase events fire after the
                // Unity message and after LogPaySuccess below.
                logPurchasedAfterConsume(sku, orderId);

                // consume sucess, so will log purchase event now
                WkHelpers.LogPaySuccess(orderId);

            } else if (result == BillingClient.BillingResponse.DEVELOPER_ERROR) {
                final String message = String.format("Invalid arguments provided to the API: %d", result);

                Log.e(TAG, message);

                {
                    final String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);
                    sendUnityMessage(OnConsumeCallback, msg);
                }

                WkHelpers.LogPayError(orderId, message);

            } else if (result == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                final String message = String.format("Failure to consume since item is not owned: %d", result);

                Log.e(TAG, message);

                {
                    final String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);
                    sendUnityMessage(OnConsumeCallback, msg);
                }

                WkHelpers.LogPayError(orderId, message);

            } else {
                // Handle other error codes
                final String message = String.format("Consume failed: %d", result);

                Log.e(TAG, message);

                {
                    final String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);
                    sendUnityMessage(OnConsumeCallback, msg);
                }

                WkHelpers.LogPayError(orderId, message);
            }

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // the user has just bought a product

            JSONArray cachedObj = new JSONArray();

            // Each purchase becomes {"json": originalJson, "signature": signature} in the array,
            // with the original JSON and signature kept as the strings received. An empty list
            // produces "[]", which is still sent as OK.
            for (Purchase purchase : purchases) {

                final String orderId = purchase.getOrderId();
                final String sku = purchase.getSku();
                final String originalJson = purchase.getOriginalJson();
                final String signature = purchase.getSignature();

                Log.i(TAG, "orderId: " + orderId);
                Log.i(TAG, "sku: " + sku);
                Log.i(TAG, "originalJson: " + originalJson);
                Log.i(TAG, "signature: " + signature);


                // Overwritten on each pass, so after the loop these hold the last purchase's
                // details, and that purchase alone feeds logPayStart below.
                mOrderNo = orderId;
                mSku = sku;
                mPurchaseData = originalJson;
                mSignature = signature;


                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("json", originalJson);
                    jsonObject.put("signature", signature);
                    // A JSONException only leaves this purchase out of the array; the fields above
                    // have already been updated.
                    cachedObj.put(jsonObject);
                } catch (JSONException ex) {
                }
            }

            mCachedPurchaseData = cachedObj.toString();
            Log.i(TAG, "mCachedPurchaseData: " + mCachedPurchaseData);

            // The OK message carries the array for Unity to hand back to Consume; nothing is
            // consumed at this point.
            String msg = Shared.jsonMessage(Shared.ST_OK, mCachedPurchaseData);
            sendUnityMessage(OnPayCallback, msg);

            // Records the start of checkout for the last purchase's SKU and order only.
            logPayStart(mSku, mOrderNo);

        }

        @Override
        public void onPurchasesCancelled() {
            String msg = Shared.jsonMessage(Shared.ERROR_PAY_CANCELED, "Pay canceled");
            sendUnityMessage(OnPayCallback, msg);

            // Pay cleared mOrderNo, so this logs an empty order number unless onPurchasesUpdated
            // ran in between.
            WkHelpers.LogPayCancel(mOrderNo);
        }

        @Override
        public void onPurchasesFailed(int responseCode) {
            String message = "";

            // SERVICE_DISCONNECTED and BILLING_UNAVAILABLE share the services message. Any
            // unlisted code gets its number appended to a generic message.
            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                message = "You dont have google play services installed, or you have to update it.";
            } else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                message = "Network connection is down";
            } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                message = "You dont have google play services installed, or you have to update it.";
            } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
                message = "The item you requested is not available for purchase.";
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                message = "Failure to purchase since item is already owned";
            } else {
                message = "Unable to buy item, Error response code: " + responseCode;
            }

            Log.e(TAG, message);

            String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);
            sendUnityMessage(OnPayCallback, msg);

            // As with a cancel, mOrderNo is still the value Pay cleared unless a purchase update
            // arrived first.
            WkHelpers.LogPayError(mOrderNo, message);
        }
    };

    //
    // consume
    //
    public void ConsumeTest() {
        // Replays the array from the last onPurchasesUpdated. After Pay clears it, the input is
        // empty, so Consume only sends a note.
        Consume(mCachedPurchaseData);
    }

    /**
     * Expects the array shape that onPurchasesUpdated produces and answers later, once per
     * element, on OnConsumeCallback through onConsumeFinished. Null or empty input only sends a
     * plain text note. A missing manager is reported on OnPayCallback, not OnConsumeCallback.
     */
    public void Consume(String rawData) {
        if (mBillingManager == null) {

            String message = "You dont have google play services installed, or you have to update it.";
            String msg = Shared.jsonMessage(Shared.ERROR_PAY_FAILED, message);

            sendUnityMessage(OnPayCallback, msg);

        } else {
            if (TextUtils.isEmpty(rawData)) {
                logUnityMessage("Input is null.");

            } else {
                // [ { "json": string, "signature": string }, { "json": string, "signature": string } ]
                try {
                    final JSONArray purchases = new JSONArray(rawData);

                    // The try wraps the whole loop, so the first malformed element stops the rest,
                    // while earlier elements have already gone to consumeAsync. An element without
                    // a "json" key yields "", which new JSONObject rejects with a JSONException.
                    for (int i=0; i<purchases.length(); ++i) {
                        JSONObject purchase = purchases.getJSONObject(i);
                        String originalJson = purchase.optString("json").trim();

                        JSONObject parsedJson = new JSONObject(originalJson);

                        String orderId = parsedJson.optString("orderId");
                        String sku = parsedJson.optString("productId");
                        // Reads "token" first and falls back to "purchaseToken"; if neither key
                        // exists, the token is "".
                        String purchaseToken = parsedJson.optString("token", parsedJson.optString("purchaseToken"));

                        Log.i(TAG, "orderId: " + orderId);
                        Log.i(TAG, "sku: " + sku);
                        Log.i(TAG, "purchaseToken: " + purchaseToken);

                        String attach = purchase.toString(); // 把整个交易数据传递下去，留待后面记录在哪个purchase上消费成功
                        Log.i(TAG, "attach: " + attach);

                        // try to consume it
                        mBillingManager.consumeAsync(purchaseToken, sku, attach, orderId);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets every purchase field to "", so the getters return "" rather than null until the next
     * onPurchasesUpdated.
     */
    private void clearPurchaseData() {
        mOrderNo = "";
        mSku = "";
        mPurchaseData = "";
        mSignature = "";
        mCachedPurchaseData = "";
    }

    // helper
    public String GetOrderNo() {
        return mOrderNo;
    }

    @Nullable
    public String GetPurchaseData() {
        return mPurchaseData;
    }

    @Nullable
    public String GetSignature() {
        return mSignature;
    }

    // helper
    public String GetCachedPurchaseData() {
        return mCachedPurchaseData;
    }

    /**
     * Queries Play for the SKU's details and, for each returned entry, logs a checkout start to
     * FacebookHelpers, AppsFlyerHelpers and WkHelpers. SERVICE_DISCONNECTED is logged as an error,
     * and other failed responses only appear in the response-code log line. Nothing happens
     * without a manager.
     */
    void logPayStart(final String sku, final String orderId) {
        if (mBillingManager != null) {


            List<String> skuList = new ArrayList<>();
            skuList.add(sku);

            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {

                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                    Log.i(TAG, "onSkuDetailsResponse, responseCode: " + responseCode);

                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {

                        for (SkuDetails details : skuDetailsList) {
                            String price = details.getPrice();
                            String title = details.getTitle();
                            long amount = details.getPriceAmountMicros();

                            // Converts micros to cents by dividing by 10000 and truncating:
                            // 1,990,000 micros gives 199 cents and a purchaseAmount of 1.99. A
                            // listed SKU replaces both values; fee 349, for example, gives 3.49,
                            // "USD" and "US$3.49".
                            int fee = (int)(amount/10000); // in cents
                            double purchaseAmount = (double)amount/1000000; // in currency units, 0.49, 1.17, 6.00
                            String currencyCode = details.getPriceCurrencyCode();
                            int quantity = 1;

                            // known SKUs are reported with their fixed USD price
                            if (iap2fee.containsKey(sku)) {
                                fee = iap2fee.get(sku);
                                purchaseAmount = (double) fee /100;
                                currencyCode = "USD";
                                price = String.format("US$%.2f", purchaseAmount);
                            }

                            // log
                            Log.i(TAG, "PayStart ... purchaseAmount: " + purchaseAmount + ", currencyCode: " + currencyCode + ", quantity: " + quantity + ", sku: " + sku + ", orderId: " + orderId + ", price: " + price + ", title: " + title);

                            FacebookHelpers.LogInitiatedCheckout(purchaseAmount, currencyCode, quantity, sku, title);

                            AppsFlyerHelpers.LogInitiatedCheckout(purchaseAmount, currencyCode, quantity, sku, title);

                            // WK
                            WkHelpers.LogPayStart(orderId, fee, currencyCode, title, quantity);

                        }

                    } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                        Log.e(TAG, "Play Store service is not connected now - potentially transient state.");
                    }
                }
            });

        }
    }

    /**
     * Does the same lookup and listed-SKU price override as logPayStart, but runs after a
     * successful consume. It records the purchase with FacebookHelpers and AppsFlyerHelpers only,
     * passes the order ID instead of the title, and computes no cents fee.
     */
    void logPurchasedAfterConsume(final String sku, final String orderId) {
        if (mBillingManager != null) {


            List<String> skuList = new ArrayList<>();
            skuList.add(sku);

            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {

                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                    Log.i(TAG, "onSkuDetailsResponse, responseCode: " + responseCode);

                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {

                        for (SkuDetails details : skuDetailsList) {
                            String price = details.getPrice();
                            String title = details.getTitle();
                            long amount = details.getPriceAmountMicros();
                            double purchaseAmount = (double)amount/1000000; // in currency units, 0.49, 1.17, 6.00
                            String currencyCode = details.getPriceCurrencyCode();
                            int quantity = 1;

                            // known SKUs are reported with their fixed USD price
                            if (iap2fee.containsKey(sku)) {
                                // containsKey has just matched, and every listed SKU maps to a
                                // number, so the unboxing in the division below finds a value.
                                Integer fee = iap2fee.get(sku);
                                purchaseAmount = (double)fee/100;
                                currencyCode = "USD";
                                price = String.format("US$%.2f", purchaseAmount);
                            }

                            // log
                            Log.i(TAG, "purchaseAmount: " + purchaseAmount + ", currencyCode: " + currencyCode + ", quantity: " + quantity + ", sku: " + sku + ", orderId: " + orderId + ", price: " + price + ", title: " + title);

                            FacebookHelpers.LogPurchased(purchaseAmount, currencyCode, quantity, sku, orderId);

                            AppsFlyerHelpers.LogPurchased(purchaseAmount, currencyCode, quantity, sku, orderId);

                        }

                    } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                        Log.e(TAG, "Play Store service is not connected now - potentially transient state.");
                    }
                }
            });

        }
    }

    //
    // listener
    //
    OnCompleteListener<Void> logoutListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            // Runs whether or not the sign-out task succeeded: it clears the user and reports
            // success either way.
            user = null;

            String msg = Shared.jsonMessage(Shared.ST_OK, "SignOut success");
            sendUnityMessage(OnSignOutCallback, msg);
        }
    };

    /**
     * Reports success once the revoke task completes, whatever its result, and leaves user
     * unchanged.
     */
    OnCompleteListener<Void> revokeAccessListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            String msg = Shared.jsonMessage(Shared.ST_OK, "RevokeAccess success");
            sendUnityMessage(OnAccessRevokedCallback, msg);
        }
    };

    /**
     * Behaves like revokeAccessListener, but answers on OnExitCallback.
     */
    OnCompleteListener<Void> exitListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            String msg = Shared.jsonMessage(Shared.ST_OK, "Exit success");
            sendUnityMessage(OnExitCallback, msg);
        }
    };
}
