/*
 * Ad plugin operations: preload, show and hide each take the Activity, an AdsType, a params
 * string, an AdsMode and a listener, alongside the ad channel and an integer points balance that
 * can be queried and spent.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.core.AdsMode;
import com.lanveria.godsdk.core.AdsType;

public interface AdsPluginProtocol {

	void preloadAds(Activity activity, AdsType type, String params, AdsMode mode, AdsListener listener);

	void showAds(Activity activity, AdsType type, String params, AdsMode mode, AdsListener listener);

	void hideAds(Activity activity, AdsType type, String params, AdsMode mode, AdsListener listener);

	String getAdsChannel();

	int queryPoints();

	void spendPoints(int spend);
}
