package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's LoginManager. This build has no Facebook app id and no Facebook
 * login activity, so a login attempt fails: the login callbacks registered on the app's
 * CallbackManagers hear onError on the main thread, after logInWithReadPermissions returns.
 */
public class LoginManager {
	private static final int LOGIN_REQUEST_CODE = 64206;
	private static LoginManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final List<Object> callbacks = CallbackManagerImpl.callbacksFor(LOGIN_REQUEST_CODE);
		mHandler.post(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				for (Object callback : callbacks) {
					((FacebookCallback<LoginResult>) callback).onError(
							new FacebookException("Log in attempt failed: Facebook login is not available"));
				}
			}
		});
	}
}
