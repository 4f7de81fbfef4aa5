/*
 * Classifies the device's active connection. getActiveNetwork returns the active NetworkInfo only
 * when it reports connected, and each public check builds on that one lookup, so a network that
 * exists but is not yet connected counts as none.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network, as the system's ConnectivityManager sees it.
 */
public class NetworkUtil {

	/**
	 * These are the codes getNetworkType returns, and callers compare against the numbers, so
	 * changing one changes what they read.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_WIFI = 1;
	private static final int TYPE_2G = 2;
	private static final int TYPE_3G = 3;
	private static final int TYPE_4G = 4;
	private static final int TYPE_5G = 5;
	private static final int TYPE_OTHER = 6;

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is still connecting counts as none, so isNetworkAvailable stays false
		// until it is usable.
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isNetworkAvailable(Context context) {
		return getActiveNetwork(context) != null;
	}

	/**
	 * True when the connected network is mobile data, which the user may pay for by volume.
	 */
	public static boolean isMobileNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 0 no network, 1 Wi-Fi, 2 2G, 3 3G, 4 4G, 5 5G, 6 any other connection (Ethernet, or mobile
	 * data of an unknown generation).
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return TYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}
		// Anything that is neither Wi-Fi nor mobile ends here as 6, so the subtype switch below
		// only ever sees mobile data.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return TYPE_OTHER;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return TYPE_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return TYPE_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		// IWLAN, mobile data carried over Wi-Fi, is grouped with LTE as 4G.
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return TYPE_4G;
		case TelephonyManager.NETWORK_TYPE_NR:
			return TYPE_5G;
		// An unlisted subtype, whether unknown or newer, falls to 6 rather than to a guessed
		// generation.
		default:
			return TYPE_OTHER;
		}
	}
}
