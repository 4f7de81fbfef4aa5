package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's ShareDialog. Every content type can be shown, but this build has no
 * Facebook app id, so nothing is posted: the share callbacks registered on the app's
 * CallbackManagers hear onError on the main thread, after show returns.
 */
public class ShareDialog {
	private static final int SHARE_REQUEST_CODE = 64207;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE, callback);
	}

	public void show(ShareContent content) {
		final List<Object> callbacks = CallbackManagerImpl.callbacksFor(SHARE_REQUEST_CODE);
		mHandler.post(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				for (Object callback : callbacks) {
					((FacebookCallback<Sharer.Result>) callback).onError(
							new FacebookException("Share failed: Facebook sharing is not available"));
				}
			}
		});
	}
}
