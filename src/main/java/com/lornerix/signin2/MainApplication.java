/*
 * Application.onCreate starts the Facebook SDK, then AppsFlyer with its dev key from AceSecurity,
 * then asks GoogleHelpers for the GAID, all before any activity exists.
 */
package com.lornerix.signin2;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * Starts the SDKs before any activity: AppsFlyer must be initialised with the Application first.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        AppsFlyerHelpers.applicationOnCreate(AceSecurity.getAppsflyerDevKey(), this);
        GoogleHelpers.getGAID(this);
    }
}
