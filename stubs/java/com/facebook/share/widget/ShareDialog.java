package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog. Every content type can be shown, but this build has no
 * Facebook app id, so nothing is posted: the registered callback hears onError on the main thread,
 * after show returns.
 */
public class ShareDialog {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		mCallback = callback;
	}

	public void show(ShareContent content) {
		final FacebookCallback<Sharer.Result> callback = mCallback;
		if (callback == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(new FacebookException("Share failed: Facebook sharing is not available"));
			}
		});
	}
}
