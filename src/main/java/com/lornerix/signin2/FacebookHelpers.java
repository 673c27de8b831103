/*
 * Connects a Unity game to Facebook login, link sharing, app invites and app event logging through
 * a fragment added to the Unity activity. Start creates the fragment, attaches it, and builds one
 * CallbackManager that routes login results to loginListener and share results to shareListener;
 * the SDK's activity results come back through onActivityResult and are forwarded to that manager.
 * A sign-in completes either in SignIn, from a cached token, or in loginListener after the login
 * screen, and graphListener then fills in the email and, when no profile name was cached, the name
 * before success is reported. Every outcome goes back to Unity as JSON from Shared.jsonMessage,
 * sent through UnitySendMessage to a named GameObject and callback method. The static user and
 * mainUnityPlayerActivity are shared by all members, and the getters return null until a sign-in
 * has built user.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONObject;

/**
 * Fragment with no view of its own; login and share dialogs are started from it so that their
 * results return to its onActivityResult.
 */
public class FacebookHelpers extends Fragment {

    /**
     * Activity results carrying either of these two request codes are handed to mCallbackManager;
     * onActivityResult ignores results with any other code.
     */
    private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 64206;
    private static final int DEFAULT_CALLBACK_REQUEST_CODE_SHARE = 64207;

    public static final String TAG = "FacebookHelpers";

    /**
     * Holds the fragment the latest Start call created; instance methods such as SignIn and Share
     * need this attached object.
     */
    public static FacebookHelpers Instance = null;

    /**
     * Names passed to UnitySendMessage: the GameObject that receives messages and the method
     * invoked on it for each kind of result. They are public and not final, so they can be
     * reassigned before any message is sent.
     */
    public static String UnityObjectName = "_FacebookHelpersGO";
    public static String OnSignInCallback = "OnFacebookSignIn";
    public static String OnSignOutCallback = "OnFacebookSignOut";
    public static String OnExitCallback = "OnFacebookExit";
    public static String OnMessageCallback = "OnFacebookMessage";
    public static String OnShareCallback = "OnFacebookShare";

    /**
     * Created once by buildFacebookApiClient and shared by the login and share callbacks;
     * onActivityResult calls it without a null check, so Start must have run first.
     */
    private static CallbackManager mCallbackManager;

    /**
     * Bound to the fragment that was current when mCallbackManager was first created; later Start
     * calls keep this dialog because the null check in buildFacebookApiClient skips rebuilding it.
     */
    private static ShareDialog mShareDialog;

    /**
     * Cached Unity activity; the static event loggers fill it lazily from
     * UnityPlayer.currentActivity when Start has not set it.
     */
    private static Activity mainUnityPlayerActivity = null;

    /**
     * Gates both SignIn's login branch and isConnected; while false, SignIn without a valid token
     * reports failure and every getter returns null.
     */
    private static boolean bInitial = true;

    private static String mChannelId = "facebook";
    /**
     * Current signed-in user or null; built by SignIn or loginListener, given an email and
     * possibly a name by graphListener, and cleared on sign-out and on failed sign-ins.
     */
    private static FacebookOnlineUser user = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across activity recreation, so the static Instance still
        // refers to the fragment that receives activity results.
        setRetainInstance(true);
    }

    /**
     * Each call creates a new fragment and replaces Instance, while the SDK client and share
     * dialog are built only once. UnityPlayer.currentActivity must be set, and
     * executePendingTransactions has to run on the main thread.
     */
    public static void Start() {
        Instance = new FacebookHelpers();

        mainUnityPlayerActivity = UnityPlayer.currentActivity;
        mainUnityPlayerActivity.getFragmentManager().beginTransaction()
                .add(Instance, TAG)
                .commit();
        // The share dialog below needs the fragment attached, so the transaction must run now.
        mainUnityPlayerActivity.getFragmentManager().executePendingTransactions();

        Instance.buildFacebookApiClient();
    }

    /**
     * Registers loginListener with the global LoginManager and shareListener with the share dialog
     * on the same CallbackManager, so one forwarding call in onActivityResult serves both.
     */
    private void buildFacebookApiClient() {
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, loginListener);

            mShareDialog = new ShareDialog(this);
            mShareDialog.registerCallback(mCallbackManager, shareListener);
        }

        // Sent on every call, including repeated Start calls that skip building the client.
        this.logUnityMessage("Start Facebook");
    }

    /**
     * Login Facebook
     */
    FacebookCallback<LoginResult> loginListener = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Follows the same steps as SignIn's cached-token branch: builds the user from the
            // fresh token, starts the graph request for id, name and email, and reports success at
            // once only when Profile already holds a name.
            AccessToken accessToken = loginResult.getAccessToken();
            if (accessToken != null) {
                String userId = accessToken.getUserId();
                String token = accessToken.getToken();

                Log.i(TAG, "userId: " + userId);

                String name = "";
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    final String id = profile.getId();
                    name = profile.getName();

                    Log.i(TAG, "id: " + id);
                    Log.i(TAG, "name: " + name);
                } else {
                    Log.i(TAG, "Profile is not ready.");
                }

                // The request completes later in graphListener, which reads the user that is
                // created below.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, graphListener);
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();

                // An empty name marks the sign-in as still pending; graphListener tests for
                // exactly that to decide whether to send the delayed success.
                user = new FacebookOnlineUser(userId, token, name);

                // With no cached profile name, success is not sent here; graphListener sends it
                // once the name arrives, or a failure if the graph request fails.
                if (!TextUtils.isEmpty(name)) {
                    String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn success");
                    sendUnityMessage(OnSignInCallback, msg);

                    AppsFlyerHelpers.LogLogin();
                }
            } else {
                // A result without a token counts as a failed sign-in, and any earlier user is
                // dropped so the getters return null.
                user = null;

                String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, "未通过验证");
                sendUnityMessage(OnSignInCallback, msg);
            }
        }

        @Override
        public void onCancel() {
            // Only reports the cancel to Unity; user is left as it was.
            String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_CANCELED, "SignIn canceled");
            sendUnityMessage(OnSignInCallback, msg);
        }

        @Override
        public void onError(FacebookException e) {
            // The earlier user is dropped, so the getters return null after a failed login.
            user = null;

            String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, e.toString());
            sendUnityMessage(OnSignInCallback, msg);
        }
    };

    /**
     * Finishes both sign-in paths: every response with an object sets the email, and when user
     * still has an empty name the name is taken from the graph result and the delayed success is
     * sent.
     */
    GraphRequest.GraphJSONObjectCallback graphListener = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
            Log.i(TAG, "jsonObject: " + jsonObject + ", graphResponse: " + graphResponse);
            // A failed graph request delivers no object; a sign-in still waiting for the name
            // fails with it.
            if (jsonObject == null) {
                if (user != null && TextUtils.isEmpty(user.getName())) {
                    user = null;

                    String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, String.valueOf(graphResponse.getError()));
                    sendUnityMessage(OnSignInCallback, msg);
                }
                return;
            }
            // optString returns an empty string for a missing field, so a response such as
            // {"id":"1","name":" Ann "} gives name "Ann" and email "" rather than null.
            String id = jsonObject.optString("id").trim();
            String name = jsonObject.optString("name").trim();
            String email = jsonObject.optString("email").trim();
            Log.i(TAG, "id: " + id);
            Log.i(TAG, "name: " + name);
            Log.i(TAG, "email: " + email);

            if (user != null) {
                user.setEmail(email);

                // If the graph result has no name either, neither success nor failure is sent, and
                // the sign-in stays pending with an empty name.
                if (TextUtils.isEmpty(user.getName()) && !TextUtils.isEmpty(name)){
                    user.setName(name);
                    String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn success");
                    sendUnityMessage(OnSignInCallback, msg);

                    AppsFlyerHelpers.LogLogin();
                }
            }
        }
    };

    //region Share Callback
    FacebookCallback<Sharer.Result> shareListener = new FacebookCallback<Sharer.Result>() {
        // Each share outcome goes to OnShareCallback with its own status code; Unity tells them
        // apart by that code.
        @Override
        public void onSuccess(Sharer.Result result) {
            String msg = Shared.jsonMessage(Shared.ST_OK, "Share success");
            sendUnityMessage(OnShareCallback, msg);
        }

        @Override
        public void onCancel() {
            String msg = Shared.jsonMessage(Shared.ERROR_SHARE_CANCELED, "Share canceled");
            sendUnityMessage(OnShareCallback, msg);
        }

        @Override
        public void onError(FacebookException e) {
            String message = "Share failed: " + e.toString();
            String msg = Shared.jsonMessage(Shared.ERROR_SHARE_FAILED, message);

            sendUnityMessage(OnShareCallback, msg);
        }
    };
    //endregion

    public String GetChannelId() {
        return mChannelId;
    }

    //region Sign In/Out
    public void SignIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // An expired token falls through to the else branch even though it is still cached, which
        // forces a fresh login.
        if (accessToken != null && !accessToken.isExpired()) {
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();

            Log.i(TAG, "userId: " + userId);

            String name = "";
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                final String id = profile.getId();
                name = profile.getName();

                Log.i(TAG, "id: " + id);
                Log.i(TAG, "name: " + name);
            } else {
                Log.i(TAG, "Profile is not ready.");
            }

            GraphRequest request = GraphRequest.newMeRequest(accessToken, graphListener);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();

            user = new FacebookOnlineUser(userId, token, name);

            if (!TextUtils.isEmpty(name)) {
                String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn success");
                sendUnityMessage(OnSignInCallback, msg);

                AppsFlyerHelpers.LogLogin();
            }
        } else {
            if (bInitial) {
                // A user left from before holds a token that is gone or expired, so it is dropped
                // and the login runs again.
                user = null;
                if (!this.isConnected()) {
                    // 设置请求权限
                    LoginManager.getInstance().logInWithReadPermissions(this,
                            Arrays.asList("public_profile","email"));
                }else {
                    String msg = Shared.jsonMessage(Shared.ST_OK, "SignIn already connected");
                    sendUnityMessage(OnSignInCallback, msg);
                }
            } else {
                // Reached only when bInitial is false, so no login screen is shown.
                String msg = Shared.jsonMessage(Shared.ERROR_SIGN_IN_FAILED, "SignIn: Session is null");
                sendUnityMessage(OnSignInCallback, msg);
            }
        }
    }

    /**
     * Login and the share dialog are started from this fragment, so their results arrive here and
     * must reach mCallbackManager for loginListener and shareListener to fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass the activity result to the Facebook SDK
        if (requestCode == DEFAULT_CALLBACK_REQUEST_CODE_OFFSET ||
                requestCode == DEFAULT_CALLBACK_REQUEST_CODE_SHARE) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Acts only when isConnected is true. logOut clears the SDK's current token, so the next
     * SignIn takes the login branch instead of the cached-token one.
     */
    public void SignOut() {
        if (this.isConnected()) {
            Log.i(TAG, "onLogout");

            LoginManager.getInstance().logOut();

            user = null;

            String msg = Shared.jsonMessage(Shared.ST_OK, "SignOut success");
            sendUnityMessage(OnSignOutCallback, msg);
        } else {
            this.logUnityMessage("Cannot sign out when not signed in.");
        }
    }

    /**
     * Only tells Unity; no SDK state or user is cleared.
     */
    public void Exit() {
        String msg = Shared.jsonMessage(Shared.ST_OK, "Exit success");
        sendUnityMessage(OnExitCallback, msg);
    }

    /**
     * Connected means bInitial is set and a user was built by a sign-in path; SignOut and failed
     * sign-ins clear it.
     */
    private boolean isConnected() {
        return bInitial && user != null;
    }

    /**
     * This getter and the three below return null unless a sign-in has built user; GetNickname can
     * return an empty string while the name is still being fetched by graphListener.
     */
    @Nullable
    public String GetOpenId() {
        if (this.isConnected() && user != null) {
            return user.getUserId();
        } else {
            return null;
        }
    }

    @Nullable
    public String GetAccessToken() {
        if (this.isConnected() && user != null) {
            return user.getToken();
        } else {
            return null;
        }
    }

    @Nullable
    public String GetNickname() {
        if (this.isConnected() && user != null) {
            return user.getName();
        } else {
            return null;
        }
    }

    @Nullable
    public String GetEmail() {
        if (this.isConnected() && user != null) {
            return user.getEmail();
        } else {
            return null;
        }
    }

    @Nullable
    public String GetAccountInfo() {
        return null;
    }
    //endregion



    //region Events
    public void SetData(String key, String value) {
        if (key.equalsIgnoreCase("register")) {
            LogCompletedRegistration();
            AppsFlyerHelpers.LogCompletedRegistration();
        } else if (key.equalsIgnoreCase("levelup")) {
            LogAchievedLevel(value);
            AppsFlyerHelpers.LogAchievedLevel(value);
        } else if (key.equalsIgnoreCase("tutorialcompletes")){
            LogCompletedTutorial();
            AppsFlyerHelpers.LogCompletedTutorial();
        } else if (key.equalsIgnoreCase("unlock")){
            LogUnlockedAchievement(value);
            AppsFlyerHelpers.LogUnlockedAchievement(value);
        } else if (key.equalsIgnoreCase("rate")){
            double ratingGiven = Double.valueOf(value);
            LogRate(ratingGiven);
            AppsFlyerHelpers.LogRate(ratingGiven);
        }

        String msg = String.format("key: %s, value: %s", key, value);
        Log.i(TAG, msg);
    }

    /**
     * The Share app event is logged right after the dialog opens, before the user completes or
     * cancels; the outcome arrives later through shareListener. If Start never ran, mShareDialog
     * is null and the call returns without any message to Unity.
     */
    public void Share(String appUrl, String quote) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(appUrl))
                    .setQuote(quote)
                    .build();

            if (mShareDialog != null) {
                mShareDialog.show(content);
                LogShare();
            }
        } else {
            String msg = Shared.jsonMessage(Shared.ERROR_SHARE_FAILED, "Share failed: cannot show.");
            sendUnityMessage(OnShareCallback, msg);
        }
    }

    /**
     * Failure reuses OnShareCallback and the share error code. Success sends nothing, because the
     * invite dialog is not registered with mCallbackManager.
     */
    public void Invite(String appUrl, String imageUrl) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appUrl)
                    .setPreviewImageUrl(imageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        } else {
            String msg = Shared.jsonMessage(Shared.ERROR_SHARE_FAILED, "Invite failed: cannot show.");
            sendUnityMessage(OnShareCallback, msg);
        }
    }

    /**
     * 标准事件
     * 分享
     */
    public void LogShare() {
        // This fallback, repeated in each logger, lets the static event methods run before Start,
        // since AppEventsLogger needs an activity as its context.
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            logger.logEvent("Share");
        }
    }

    /**
     * 标准事件
     * 完成注册
     */
    public static void LogCompletedRegistration() {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        // Registration, tutorial and rating events are sent only to Facebook here; SetData pairs
        // each of them with the AppsFlyerHelpers call.
        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            logger.logEvent("fb_mobile_complete_registration");
        }
        Log.i(TAG, "fb_mobile_complete_registration");
    }

    /**
     * 标准事件
     * 达到等级
     *
     * @param level 等级
     */
    public static void LogAchievedLevel(String level) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_level", level);

            logger.logEvent("fb_mobile_level_achieved", parameters);
        }
        Log.i(TAG, "fb_mobile_level_achieved" + "... level: " + level);
    }

    /**
     * 完成教程课程
     */
    public static void LogCompletedTutorial() {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            logger.logEvent("fb_mobile_tutorial_completion");
        }
        Log.i(TAG, "fb_mobile_tutorial_completion");
    }

    /**
     * 达标事件
     * 解锁用户赢得奖励或彻底实现了同一种物品的等级的事件
     *
     * @param description 描述说明
     */
    public static void LogUnlockedAchievement(String description) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_description", description);

            logger.logEvent("fb_mobile_achievement_unlocked", parameters);
        }
        Log.i(TAG, "fb_mobile_achievement_unlocked" + "... description: " + description);
    }

    /**
     * 评分事件
     *
     * @param ratingGiven 评分所给的分数
     */
    public static void LogRate(double ratingGiven) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            // The rating becomes the event's value, measured against a fixed scale of 10; a
            // ratingGiven of 4 is sent as 4 with fb_max_rating_value 10.
            int max_rating_value = 10;
            Bundle parameters = new Bundle();
            parameters.putInt("fb_max_rating_value", max_rating_value);

            logger.logEvent("fb_mobile_rate", ratingGiven, parameters);
        }
        Log.i(TAG, "fb_mobile_rate" + "... ratingGiven: " + ratingGiven);
    }

    /**
     * 开始结账
     *
     * @param purchaseAmount 购买金额
     * @param currencyCode   货币代码
     * @param quantity       量
     * @param sku            商品名
     * @param title          标题
     */
    public static void LogInitiatedCheckout(double purchaseAmount, String currencyCode,
                                            int quantity, String sku, String title) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_content_id", sku);
            parameters.putString("fb_content_type", title);
            parameters.putInt("fb_num_items", quantity);
            // Payment info is always marked as available with 1; no caller can change it.
            parameters.putInt("fb_payment_info_available", 1);

            parameters.putString("fb_currency", currencyCode);

            // purchaseAmount is sent as the event's value and the currency as a plain parameter,
            // unlike LogPurchased, which goes through logPurchase.
            logger.logEvent("fb_mobile_initiated_checkout", purchaseAmount, parameters);
        }
        Log.i(TAG, "fb_mobile_initiated_checkout" +
                "... purchaseAmount: " + purchaseAmount +
                ", currencyCode: " + currencyCode +
                ", quantity: " + quantity +
                ", sku: " + sku +
                ", title: " + title);
    }

    /**
     * 购买
     *
     * @param purchaseAmount 购买金额
     * @param currencyCode   货币代码
     * @param quantity       量
     * @param sku            商品名（不是物品名）
     * @param orderId        订单ID
     */
    public static void LogPurchased(double purchaseAmount, String currencyCode,
                                    int quantity, String sku, String orderId) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(mainUnityPlayerActivity);
        if (logger != null) {
            Bundle parameters = new Bundle();
            parameters.putInt("fb_num_items", quantity);

            parameters.putString("fb_content_id", sku);
            parameters.putString("fb_order_id", orderId);

            // BigDecimal.valueOf uses the double's shortest decimal text, so 0.99 stays 0.99.
            // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
            // 4217, so a bad code aborts before the log line.
            logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currencyCode), parameters);
        }
        Log.i(TAG, "fb_mobile_purchase" +
                "... purchaseAmount: " + purchaseAmount +
                ", currencyCode: " + currencyCode +
                ", quantity: " + quantity +
                ", sku: " + sku +
                ", orderId: " + orderId);
    }
    //endregion

    //region Unity Helpers
    private void sendUnityMessage(String methodName, String parameter) {
        // UnityObjectName must match a GameObject in the running scene for the named method to be
        // called.
        UnityPlayer.UnitySendMessage(UnityObjectName, methodName, parameter);
    }

    /**
     * Sends the raw text, not Shared.jsonMessage JSON, so the OnMessageCallback receiver gets a
     * plain string.
     */
    private void logUnityMessage(String message) {
        this.sendUnityMessage(OnMessageCallback, message);
    }

    private void showToast(String message) {
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }

        Toast.makeText(mainUnityPlayerActivity, message, Toast.LENGTH_SHORT).show();
    }
    //endregion
}
