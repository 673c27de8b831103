/*
 * Immutable record of one Google sign-in. Id, ID token, email and display name are set once by the
 * constructor and only read afterwards, so a new sign-in needs a new object.
 */
package com.lornerix.signin2;

/**
 * The Google account of the last successful sign-in.
 */
public class GoogleOnlineUser {
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    public GoogleOnlineUser(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
