/*
 * Holds one Facebook sign-in. The user id and token are fixed when the object is built. Name can
 * be changed later through setName, and email stays null until setEmail is called.
 */
package com.lornerix.signin2;

/**
 * The Facebook user of the last sign-in. Name and email may arrive later from the graph request.
 */
public class FacebookOnlineUser {
    private final String userId;
    private final String token;
    private String name;
    private String email;

    public FacebookOnlineUser(String userId, String token, String name) {
        this.userId = userId;
        this.token = token;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
