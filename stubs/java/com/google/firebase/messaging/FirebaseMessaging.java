package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Push is not rebuilt and this build has no
 * Firebase project, so no registration token can be had: getToken's task fails. Only tests give the
 * token a registered device would have, through the package-private setTokenForTest (from test code
 * in this package).
 */
public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;
	private static String sToken;

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	static synchronized void setTokenForTest(String token) {
		sToken = token;
	}

	public Task<String> getToken() {
		synchronized (FirebaseMessaging.class) {
			if (sToken != null) {
				return Tasks.forResult(sToken);
			}
		}
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}
}
