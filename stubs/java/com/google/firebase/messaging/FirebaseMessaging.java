package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Push is not rebuilt: FCM hands each app
 * instance a registration token, and this stand-in makes one per process (a random UUID), which
 * getToken's task answers.
 */
public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;
	private final String mToken = UUID.randomUUID().toString();

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	public Task<String> getToken() {
		return Tasks.forResult(mToken);
	}
}
