package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AppLovin's AppLovinSdk: one SDK per process holding its targeting keywords, mediation
 * provider and mute setting. initializeSdk reaches no ad server; it reports the SDK initialised on the
 * main thread after it returns, as the real one does once it has started (ads then find no fill, see
 * MaxRewardedAd).
 */
public class AppLovinSdk {
	private static AppLovinSdk sInstance;

	private final TargetingData mTargetingData = new TargetingData();
	private final Settings mSettings = new Settings();
	private String mMediationProvider;

	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppLovinSdk();
		}
		return sInstance;
	}

	public static void initializeSdk(Context context, final SdkInitializationListener listener) {
		getInstance(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSdkInitialized(new AppLovinSdkConfiguration());
			}
		});
	}

	public void setMediationProvider(String mediationProvider) {
		mMediationProvider = mediationProvider;
	}

	public TargetingData getTargetingData() {
		return mTargetingData;
	}

	public Settings getSettings() {
		return mSettings;
	}

	/** The keywords sent with ad requests. */
	public static class TargetingData {
		private final List<String> mKeywords = new ArrayList<>();

		public synchronized void setKeywords(List<String> keywords) {
			mKeywords.clear();
			if (keywords != null) {
				mKeywords.addAll(keywords);
			}
		}

		public synchronized void clearAll() {
			mKeywords.clear();
		}
	}

	/** SDK settings: only whether ads play muted. */
	public static class Settings {
		private boolean mMuted;

		public void setMuted(boolean muted) {
			mMuted = muted;
		}
	}
}
