/*
 * Tests FacebookHelpers sign-in, sign-out, sharing, invites and event logging, reading each result
 * from what was sent to Unity. start launches the activity, calls the static Start, idles, and
 * returns the shared Instance. Screens the helpers open are found by request code, 64206 for login
 * and 64207 for share, and answered through Robolectric's shadow activity. Graph answers are fed
 * to graphListener directly, since no network call completes here. cachedSignIn sets a current
 * token and profile first, so SignIn answers without opening any screen.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginResults;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FacebookHelpersTest extends AppTestBase {
    /**
     * The exact sign-in answer, shared by several tests.
     */
    static final String SUCCESS = "{\"status\":0,\"message\":\"SignIn success\"}";

    private FacebookHelpers start() {
        launch();
        FacebookHelpers.Start();
        idle();
        return FacebookHelpers.Instance;
    }

    private static AccessToken token() {
        // The user id "2002" matches the profile used in cachedSignIn. The expiry is one hour
        // (3600000 ms) ahead, so the token is not yet expired when the test runs.
        return new AccessToken("token-1", FacebookSdk.getApplicationId(), "2002", Arrays.asList("public_profile", "email"),
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), null, null);
    }

    private ShadowActivity.IntentForResult nextScreen(int requestCode) {
        // Returns the started intent, so that its result can be delivered back to the same
        // request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private FacebookHelpers cachedSignIn() {
        AccessToken.setCurrentAccessToken(token());
        Profile.setCurrentProfile(new Profile("2002", "Bo", null, "Berg", "Bo Berg", null));
        FacebookHelpers facebook = start();
        facebook.SignIn();
        return facebook;
    }

    @Test
    public void signInThroughTheLoginScreen() throws Exception {
        FacebookHelpers facebook = start();
        facebook.SignIn();
        // With no cached profile, a successful login alone sends nothing to Unity.
        shadowOf(activity).receiveResult(nextScreen(64206).intent, Activity.RESULT_OK, LoginResults.success(token()));
        // No profile yet: success waits for the name from the graph answer.
        assertNull(lastUnity("OnFacebookSignIn"));
        // The graph answer gives the id and name, and only then does the success answer go out.
        facebook.graphListener.onCompleted(new JSONObject("{\"id\":\"2002\",\"name\":\"Bo Berg\"}"), null);
        assertEquals(SUCCESS, lastUnity("OnFacebookSignIn"));
        assertEquals("2002", facebook.GetOpenId());
        assertEquals("token-1", facebook.GetAccessToken());
        assertEquals("Bo Berg", facebook.GetNickname());
        // A completed sign-in is also logged to AppsFlyer as a login.
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_login");
    }

    @Test
    public void loginWithoutAProfileFailsWhenTheGraphRequestFails() throws Exception {
        // Both are cleared, so SignIn must open the login screen and has no cached name.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        FacebookHelpers facebook = start();
        facebook.SignIn();
        shadowOf(activity).receiveResult(nextScreen(64206).intent, Activity.RESULT_OK, LoginResults.success(token()));
        // graph.facebook.com can't be reached here, so the request for the name fails.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastUnity("OnFacebookSignIn") != null;
            }
        }, "the sign-in answer");
        assertEquals(5, new JSONObject(lastUnity("OnFacebookSignIn")).optInt("status"));
        assertNull(facebook.GetOpenId());
    }

    @Test
    public void cancelledLoginSends4AndAnErrorSends5AndClearsTheUser() throws Exception {
        FacebookHelpers facebook = cachedSignIn();
        // The order matters. A cancel answers status 4 and keeps the user, then a RESULT_OK with
        // no data answers status 5 and clears both the open id and the token.
        facebook.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertEquals("{\"status\":4,\"message\":\"SignIn canceled\"}", lastUnity("OnFacebookSignIn"));
        assertEquals("2002", facebook.GetOpenId());
        facebook.onActivityResult(64206, Activity.RESULT_OK, null);
        assertEquals(5, new JSONObject(lastUnity("OnFacebookSignIn")).optInt("status"));
        assertNull(facebook.GetOpenId());
        assertNull(facebook.GetAccessToken());
    }

    @Test
    public void cachedLoginAnswersAtOnceAndTheGraphFillsInTheEmail() throws Exception {
        FacebookHelpers facebook = cachedSignIn();
        assertEquals(SUCCESS, lastUnity("OnFacebookSignIn"));
        // A cached login starts no activity for result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Bo Berg", facebook.GetNickname());
        // The later graph answer adds the email but sends no second sign-in answer.
        facebook.graphListener.onCompleted(new JSONObject("{\"id\":\"2002\",\"name\":\"Bo\",\"email\":\"bo@example.com\"}"), null);
        assertEquals("bo@example.com", facebook.GetEmail());
        assertEquals(1, unity("OnFacebookSignIn").size());
    }

    @Test
    public void signOutAndExit() {
        FacebookHelpers facebook = cachedSignIn();
        facebook.SignOut();
        assertEquals("{\"status\":0,\"message\":\"SignOut success\"}", lastUnity("OnFacebookSignOut"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(facebook.GetOpenId());
        // A second SignOut with no user sends a message instead of another sign-out answer.
        facebook.SignOut();
        assertEquals(1, unity("OnFacebookSignOut").size());
        assertEquals("Cannot sign out when not signed in.", lastUnity("OnFacebookMessage"));
        facebook.Exit();
        assertEquals("{\"status\":0,\"message\":\"Exit success\"}", lastUnity("OnFacebookExit"));
    }

    @Test
    public void shareOpensTheDialogAndSendsItsResult() throws Exception {
        // The share path runs with the INTERNET permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookHelpers facebook = start();
        String[] expected = {"{\"status\":0,\"message\":\"Share success\"}", "{\"status\":16,\"message\":\"Share canceled\"}",
                "{\"status\":17,\"message\":\"Share failed: no network\"}"};
        // Each pass answers the same dialog differently. Pass 0 returns an empty result bundle and
        // expects status 0. Pass 1 sets completionGesture to cancel and expects status 16. Pass 2
        // returns an error and expects status 17, with the exception text appended to the message.
        for (int i = 0; i < 3; i++) {
            facebook.Share("https://game.example/", "Come and play");
            ShadowActivity.IntentForResult started = nextScreen(64207);
            Bundle results = new Bundle();
            if (i == 1) results.putString("completionGesture", "cancel");
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    NativeProtocol.createProtocolResultIntent(started.intent, i == 2 ? null : results,
                            i == 2 ? new FacebookException("no network") : null));
            assertEquals(expected[i], lastUnity("OnFacebookShare"));
        }
        awaitLog("FacebookSDK.AppEvents", "\"_eventName\":\"Share\"");
    }

    @Test
    public void inviteCannotShowHere() {
        // Under Robolectric the invite dialog can't show, which is answered as status 17 on the
        // share channel.
        start().Invite("https://game.example/app", "https://game.example/icon.png");
        assertEquals("{\"status\":17,\"message\":\"Invite failed: cannot show.\"}", lastUnity("OnFacebookShare"));
    }

    @Test
    public void eventsReachFacebookAndAppsFlyer() throws Exception {
        FacebookHelpers facebook = start();
        // The keys vary in case, and the same events are still expected, so key matching ignores
        // case. For example, "rate" with "9" must log _valueToSum 9.
        facebook.SetData("REGISTER", "");
        facebook.SetData("levelUp", "3");
        facebook.SetData("tutorialcompletes", "");
        facebook.SetData("unlock", "gold");
        facebook.SetData("rate", "9");
        FacebookHelpers.LogInitiatedCheckout(4.99, "USD", 1, "sku.a", "Chest");
        FacebookHelpers.LogPurchased(4.99, "USD", 1, "sku.a", "order-7");
        // The currency "usd " with a trailing space must throw IllegalArgumentException, and
        // order-8 must never reach the app events log.
        try {
            FacebookHelpers.LogPurchased(1.0, "usd ", 1, "sku.b", "order-8");
            fail();
        } catch (IllegalArgumentException expectedError) {
        }
        awaitLog("FacebookSDK.AppEvents", "fb_mobile_complete_registration", "\"fb_level\":\"3\"",
                "fb_mobile_tutorial_completion", "\"fb_description\":\"gold\"", "\"_valueToSum\":9",
                "\"fb_content_type\":\"Chest\"", "order-7");
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_complete_registration",
                "sendTrackingWithEvent: af_tutorial_completion", "sendTrackingWithEvent: af_rate");
        for (String line : logs("FacebookSDK.AppEvents")) assertFalse(line.contains("order-8"));
        // Keys are logged exactly as given, with the empty value after the comma.
        assertTrue(logs("FacebookHelpers").contains("key: REGISTER, value: "));
    }
}
