/*
 * Reports which kind of network the device is on through getNetworkType(), which reads the active
 * network from the system's ConnectivityManager; init() does nothing.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfoImpl {
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	public static void init() {
		// do nothing
	}

	/**
	 * NETWORK_WIFI, NETWORK_MOBILE for any other connected network, or NETWORK_NONE.
	 */
	public static int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) Device.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Any connected type other than TYPE_WIFI, Ethernet for example, is reported as
		// NETWORK_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
