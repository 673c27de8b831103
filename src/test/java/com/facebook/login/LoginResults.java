/*
 * Builds the Intent that LoginFragment reads after a successful login, so a test can feed a chosen
 * AccessToken back as the login result.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Test helper: the result intent that Facebook's own login screen returns for a token.
 */
public class LoginResults {
    public static Intent success(AccessToken token) {
        // The request asks for public_profile and email under the token's application id, and
        // createTokenResult pairs that request with the token.
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("public_profile", "email")), DefaultAudience.FRIENDS, "rerequest",
                token.getApplicationId(), "auth-id");
        Bundle extras = new Bundle();
        extras.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        return new Intent().putExtras(extras);
    }
}
