/*
 * App package details for a crash record: load fills the name and version from PackageManager, and
 * toJson writes all four fields.
 */
package com.zennora.open.crash;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

class AppInfo {
    String packageName;
    String versionName;
    int versionCode;
    String installerPackageName;

    /**
     * The version stays empty when the package can't be read.
     */
    static AppInfo load(Context context, String packageName) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            info.versionName = packageInfo.versionName;
            // Any failure is swallowed, leaving versionName null and versionCode 0, so a crash
            // record can still be built.
            info.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return info;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("packageName", packageName).put("versionName", versionName)
                .put("versionCode", versionCode).put("installerPackageName", installerPackageName);
    }
}
