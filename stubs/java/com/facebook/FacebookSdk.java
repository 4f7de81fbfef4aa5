package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: sdkInitialize keeps the application context. No
 * Facebook app id is configured in this build, so sign-in and share never reach Facebook.
 */
public final class FacebookSdk {
	private static volatile Context sApplicationContext;

	public static void sdkInitialize(Context applicationContext) {
		sApplicationContext = applicationContext.getApplicationContext();
	}
}
