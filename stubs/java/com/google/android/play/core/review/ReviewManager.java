package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Review's ReviewManager. The in-app review service is not rebuilt: without the
 * Play Store app on the device requestReviewFlow fails, as the real one does; with it, the flow is
 * granted and launchReviewFlow completes without showing anything, which Play itself does once the
 * review quota is used up; the launch is written to the Android log. Listeners hear the tasks on the
 * main thread.
 */
public class ReviewManager {
	private static final String PLAY_STORE = "com.android.vending";

	private final Context mContext;

	ReviewManager(Context context) {
		mContext = context;
	}

	public Task<ReviewInfo> requestReviewFlow() {
		try {
			mContext.getPackageManager().getPackageInfo(PLAY_STORE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return Tasks.forException(new Exception("Play Store app is not installed"));
		}
		return Tasks.forResult(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		Log.d("ReviewManager", "launchReviewFlow for " + activity.getPackageName());
		return Tasks.forResult(null);
	}
}
