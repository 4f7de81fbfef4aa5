/*
 * Declares the ad operations preload, show and hide, each in four overloads that either leave out
 * or name the ad channel and either leave out or name an AdsMode, always with an AdsType and a
 * params string. getSupportingAdsChannels and getDefaultAdsChannel list the channels, and results
 * depend on the listener set by setAdsListener. queryPoints and spendPoints work on a per-channel
 * point balance.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface IAdsPlugin extends IPlugin {

	/**
	 * Overloads without adsChannel or mode leave those choices to the implementation.
	 */
	void preloadAds(Activity activity, String adsChannel, AdsType type, String params);

	void preloadAds(Activity activity, AdsType type, String params);

	void preloadAds(Activity activity, AdsType type, AdsMode mode, String params);

	void preloadAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params);

	void showAds(Activity activity, String adsChannel, AdsType type, String params);

	void showAds(Activity activity, AdsType type, String params);

	void showAds(Activity activity, AdsType type, AdsMode mode, String params);

	void showAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params);

	void hideAds(Activity activity, String adsChannel, AdsType type, String params);

	void hideAds(Activity activity, AdsType type, String params);

	void hideAds(Activity activity, AdsType type, AdsMode mode, String params);

	void hideAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params);

	void setAdsListener(AdsListener listener);

	Set<String> getSupportingAdsChannels();

	String getDefaultAdsChannel();

	/**
	 * The balance is a float while spendPoints takes an int amount.
	 */
	float queryPoints(String adsChannel);

	void spendPoints(String adsChannel, int spend);

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String adsChannel, String methodName);

	/**
	 * Untyped params and result; isSupportMethod reports whether a given method name is handled.
	 */
	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String adsChannel, String methodName, Map params, SpecialMethodListener listener);
}
