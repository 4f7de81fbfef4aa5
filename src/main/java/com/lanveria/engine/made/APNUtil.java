/*
 * Answers connectivity questions from the system's ConnectivityManager: whether any network or
 * only the active one is connected, and the host and port of the default proxy. Each call fetches
 * the manager afresh, and a missing manager counts as no network and no proxy.
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;

/**
 * Network state and the proxy of the current network.
 */
public class APNUtil {
	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when any network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = manager(context);
		if (cm == null) {
			return false;
		}
		// Scans every network the manager lists, so a connected network that is not the default
		// still counts.
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (NetworkInfo info : infos) {
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the active (default) network is connected.
	 */
	public static boolean isActiveNetworkAvailable(Context context) {
		ConnectivityManager cm = manager(context);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ProxyInfo proxy(Context context) {
		ConnectivityManager cm = manager(context);
		return cm == null ? null : cm.getDefaultProxy();
	}

	public static boolean hasProxy(Context context) {
		ProxyInfo p = proxy(context);
		// A null or empty host counts as no proxy.
		return p != null && p.getHost() != null && p.getHost().length() > 0;
	}

	public static String getApnProxy(Context context) {
		ProxyInfo p = proxy(context);
		return p == null ? null : p.getHost();
	}

	public static int getApnPortInt(Context context) {
		ProxyInfo p = proxy(context);
		// -1 when no default proxy is set; otherwise the port that ProxyInfo itself holds.
		return p == null ? -1 : p.getPort();
	}
}
