/*
 * Checks in the background whether a newer SDK release is published, and only logs a warning.
 * checkSDKVersion starts a thread that, for debuggable apps only, calls fetchSdkVersion. That is a
 * blocking HTTP GET, which returns the published version or null on any failure. The thread then
 * compares the dotted version strings one part at a time and logs a banner when the remote one is
 * newer.
 */
package com.zennora.openapi.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionUtils {

	/**
	 * Returns null on a non-200 response, a JSON code other than the expected literal, or any
	 * exception; the connection is always disconnected in finally.
	 */
	static String fetchSdkVersion() {
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) new URL("https://sdk-portal.example/api/sdkversion/get?product=aio").openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				InputStreamReader is = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(is);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				is.close();
				JSONObject jsonObject = new JSONObject(sb.toString());
				// optString with a null default makes a missing code or result yield null rather
				// than an empty string.
				if ("0000".equals(jsonObject.optString("code", null))) {
					return jsonObject.optString("result", null);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	public static void checkSDKVersion(final Context context, final String sdkVersion) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Context ctx = context.getApplicationContext();
						// Only debuggable builds look for a newer SDK release
						boolean debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
						if (debug) {
							String remoteSdkVersion = fetchSdkVersion();
							if (!TextUtils.isEmpty(remoteSdkVersion)) {
								String regex = "\\.";
								String[] remoteSdkVersionArr = remoteSdkVersion.split(regex);
								String[] sdkVersionArr = sdkVersion.split(regex);
								int index = 0;
								// Stops at the first differing part; index then points to it, or
								// to the end of the shorter array.
								for (; index < remoteSdkVersionArr.length && index < sdkVersionArr.length; index++) {
									if (!remoteSdkVersionArr[index].equals(sdkVersionArr[index])) {
										break;
									}
								}
								int result;
								if (index < remoteSdkVersionArr.length && index < sdkVersionArr.length) {
									result = Integer.valueOf(remoteSdkVersionArr[index]).compareTo(Integer.valueOf(sdkVersionArr[index]));
								} else {
									result = remoteSdkVersionArr.length - sdkVersionArr.length;
								}
								// Only a newer remote version logs; equal or older versions stay
								// silent.
								if (Integer.signum(result) > 0) {
									String line = "# Current wifi open sdk is deprecated, please update to " + remoteSdkVersion + "!!! #\n";
									Log.e("WK", " \n##################################################################\n" + line + line + line
											+ "# You can download it from https://sdk-portal.example/#/download      #\n##################################################################\n\n");
								}
							}
						}
					} catch (Throwable e) {
					}
				}
			}).start();
		} catch (Throwable e) {
		}
	}
}
