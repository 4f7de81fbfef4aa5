package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib. Analytics are not rebuilt and this build has no
 * AppsFlyer dev key, so nothing is sent: events and sessions are written to the Android log.
 */
public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";
	private static AppsFlyerLib sInstance;

	private String mCustomerUserId;

	public static synchronized AppsFlyerLib getInstance() {
		if (sInstance == null) {
			sInstance = new AppsFlyerLib();
		}
		return sInstance;
	}

	public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d(TAG, "logEvent " + eventName + " " + eventValues + " (customer " + mCustomerUserId + ")");
	}

	public void setCustomerIdAndLogSession(String customerUserId, Context context) {
		mCustomerUserId = customerUserId;
		Log.d(TAG, "session for customer " + customerUserId);
	}
}
