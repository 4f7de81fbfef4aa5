package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager. This build has no Facebook app id and no Facebook
 * login activity, so a login attempt fails: the registered callback hears onError on the main thread,
 * after logInWithReadPermissions returns.
 */
public class LoginManager {
	private static LoginManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FacebookCallback<LoginResult> mCallback;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = mCallback;
		if (callback == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(new FacebookException("Log in attempt failed: Facebook login is not available"));
			}
		});
	}
}
