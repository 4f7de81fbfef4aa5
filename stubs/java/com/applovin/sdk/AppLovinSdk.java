package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for AppLovin's AppLovinSdk: one SDK per process. initializeSdk reaches no ad server; it
 * reports the SDK initialised on the main thread after it returns, as the real one does once it has
 * started (ads then find no fill, see MaxRewardedAd). Targeting keywords, the mediation provider and
 * the mute setting are accepted and go nowhere.
 */
public class AppLovinSdk {
	private static AppLovinSdk sInstance;

	private final TargetingData mTargetingData = new TargetingData();
	private final Settings mSettings = new Settings();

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
	}

	public TargetingData getTargetingData() {
		return mTargetingData;
	}

	public Settings getSettings() {
		return mSettings;
	}

	/** The keywords sent with ad requests. */
	public static class TargetingData {
		public void setKeywords(List<String> keywords) {
		}

		public void clearAll() {
		}
	}

	/** SDK settings: only whether ads play muted. */
	public static class Settings {
		public void setMuted(boolean muted) {
		}
	}
}
