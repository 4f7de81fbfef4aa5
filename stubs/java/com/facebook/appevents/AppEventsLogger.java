package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger. Analytics are not rebuilt and this build has no
 * Facebook app id, so nothing is sent: events are written to the Android log.
 */
public class AppEventsLogger {
	private static final String TAG = "FacebookAppEvents";

	private final String mPackageName;

	private AppEventsLogger(Context context) {
		mPackageName = context.getPackageName();
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public void logEvent(String eventName) {
		Log.d(TAG, mPackageName + " logEvent " + eventName);
	}
}
