/*
 * Passes the referrer extra of an incoming broadcast on to ReferrerHelpers, but only when the
 * extra is non-empty.
 */
package com.lornerix.signin2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Takes the install referrer that Google Play broadcasts and hands it to ReferrerHelpers.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer extra ends the broadcast here, so ReferrerHelpers is not
        // called at all.
        if (TextUtils.isEmpty(referrer)) return;

        ReferrerHelpers.Init(context);
        ReferrerHelpers.Install(referrer);
    }
}
