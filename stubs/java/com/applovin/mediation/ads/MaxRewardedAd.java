package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's MaxRewardedAd, one per ad unit id. Ads are not rebuilt and no ad network
 * serves this build, so no ad ever fills: loadAd answers onAdLoadFailed with NO_FILL, and showAd
 * answers onAdDisplayFailed, each on the main thread after the call returns. isReady stays false.
 */
public class MaxRewardedAd {
	private static final int NO_FILL = 204;
	private static final int AD_NOT_READY = -24;
	private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

	private final String mAdUnitId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MaxRewardedAdListener mListener;

	private MaxRewardedAd(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
		MaxRewardedAd ad = sInstances.get(adUnitId);
		if (ad == null) {
			ad = new MaxRewardedAd(adUnitId);
			sInstances.put(adUnitId, ad);
		}
		return ad;
	}

	public void setListener(MaxRewardedAdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		final MaxRewardedAdListener listener = mListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdLoadFailed(mAdUnitId, error(NO_FILL, "No Fill"));
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public void showAd(String placement) {
		final MaxRewardedAdListener listener = mListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdDisplayFailed(new MaxAd() {
				}, error(AD_NOT_READY, "Ad is not ready"));
			}
		});
	}

	private static MaxError error(final int code, final String message) {
		return new MaxError() {
			@Override
			public int getCode() {
				return code;
			}

			@Override
			public String getMessage() {
				return message;
			}
		};
	}
}
