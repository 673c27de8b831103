/*
 * Tests GoogleHelpers sign-in through the sign-in hub screen (request code 9001), sign-out, revoke
 * and exit through their task listeners, the advertising id lookup, and SetData events. signIn
 * answers the screen with an account built from JSON in the googleSignInAccount extra. The
 * account's id, token id, email and display name must come back from GetOpenId, GetAccessToken,
 * GetEmail and GetNickname.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleHelpersTest extends AppTestBase {

    private GoogleHelpers start() {
        launch();
        GoogleHelpers.Start();
        idle();
        return GoogleHelpers.Instance;
    }

    private ShadowActivity.IntentForResult signInScreen(GoogleHelpers google) {
        google.SignIn();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                started.intent.getComponent().getClassName());
        assertEquals(9001, started.requestCode);
        return started;
    }

    private void signIn(GoogleHelpers google) throws Exception {
        ShadowActivity.IntentForResult started = signInScreen(google);
        // These fields are the ones read back in signInResultReachesTheGame: id 1001, tokenId
        // id-token, the email and the display name.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1001\",\"tokenId\":\"id-token\","
                + "\"email\":\"ann@example.com\",\"displayName\":\"Ann\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\"]}");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
    }

    @Test
    public void signInResultReachesTheGame() throws Exception {
        GoogleHelpers google = start();
        signIn(google);
        assertEquals("{\"status\":0,\"message\":\"SignIn success\"}", lastUnity("OnGoogleSignIn"));
        assertEquals("1001", google.GetOpenId());
        assertEquals("id-token", google.GetAccessToken());
        assertEquals("ann@example.com", google.GetEmail());
        assertEquals("Ann", google.GetNickname());
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_login");
    }

    @Test
    public void failedOrCancelledSignInSendsStatus5AndClearsTheUser() throws Exception {
        GoogleHelpers google = start();
        ShadowActivity.IntentForResult started = signInScreen(google);
        // A cancelled screen with an empty intent answers status 5 with failure code 8.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("{\"status\":5,\"message\":\"signInResult:failed code=8\"}", lastUnity("OnGoogleSignIn"));

        // A failure after a sign-in clears the user.
        signIn(google);
        // Calling onActivityResult directly with the same request code after a sign-in takes the
        // failure path and clears the open id and email.
        google.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("{\"status\":5,\"message\":\"signInResult:failed code=8\"}", lastUnity("OnGoogleSignIn"));
        assertNull(google.GetOpenId());
        assertNull(google.GetEmail());
    }

    @Test
    public void signOutRevokeAndExitBeforeStartAnswerAtOnce() {
        launch();
        // Built without Start, RevokeAccess and Exit answer success at once, while SignOut finds
        // no user and answers with a message.
        GoogleHelpers google = new GoogleHelpers();
        google.RevokeAccess();
        google.Exit();
        google.SignOut();
        assertEquals("{\"status\":0,\"message\":\"RevokeAccess success\"}", lastUnity("OnGoogleAccessRevoked"));
        assertEquals("{\"status\":0,\"message\":\"Exit success\"}", lastUnity("OnGoogleExit"));
        assertEquals("Cannot sign out when not signed in.", lastUnity("OnGoogleMessage"));
    }

    @Test
    public void afterStartPlayServicesTasksAnswerThroughTheListeners() throws Exception {
        GoogleHelpers google = start();
        signIn(google);
        google.SignOut();
        google.RevokeAccess();
        google.Exit();
        idle();
        // The tasks complete only where Play services is installed; until then the user stays.
        assertNull(lastUnity("OnGoogleSignOut"));
        assertEquals("1001", google.GetOpenId());

        // Completing each listener with a successful empty task stands in for Play services, and
        // this is what sends the answers and clears the user.
        google.logoutListener.onComplete(Tasks.<Void>forResult(null));
        google.revokeAccessListener.onComplete(Tasks.<Void>forResult(null));
        google.exitListener.onComplete(Tasks.<Void>forResult(null));
        assertEquals("{\"status\":0,\"message\":\"SignOut success\"}", lastUnity("OnGoogleSignOut"));
        assertEquals("{\"status\":0,\"message\":\"RevokeAccess success\"}", lastUnity("OnGoogleAccessRevoked"));
        assertEquals("{\"status\":0,\"message\":\"Exit success\"}", lastUnity("OnGoogleExit"));
        assertNull(google.GetOpenId());
    }

    @Test
    public void withoutPlayServicesGaidStaysEmptyAndImeiIsTheAndroidId() throws Exception {
        launch();
        GoogleHelpers.getGAID(context());
        // The sleep leaves time for getGAID to finish before the fields are read. Both GAID fields
        // stay empty, and GetIMEI falls back to the Android id.
        Thread.sleep(500);
        assertEquals("", GoogleHelpers.GAID);
        assertEquals("", ReferrerHelpers.mGAID);
        assertEquals(ANDROID_ID, activity.GetIMEI());
    }

    @Test
    public void gameEventsReachFacebookAndAppsFlyer() throws Exception {
        GoogleHelpers google = start();
        google.SetData("Register", "");
        google.SetData("levelup", "12");
        google.SetData("tutorialCompletes", "");
        google.SetData("unlock", "first boss");
        google.SetData("rate", "8");
        // An unknown key is only logged and produces no event.
        google.SetData("unknown", "x");
        awaitLog("FacebookSDK.AppEvents", "fb_mobile_complete_registration", "\"fb_level\":\"12\"",
                "fb_mobile_tutorial_completion", "\"fb_description\":\"first boss\"", "\"_valueToSum\":8");
        // The level reaches AppsFlyer as nested JSON. A rate event carries af_max_rating_value
        // even though only "8" was given.
        awaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_complete_registration", "{\\\"af_level\\\":\\\"12\\\"}",
                "sendTrackingWithEvent: af_tutorial_completion", "first boss", "af_max_rating_value");
        assertTrue(logs("GoogleHelpers").contains("key: unknown, value: x"));
    }
}
