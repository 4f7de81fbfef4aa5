/*
 * Location plugin operations: starting with string params and stopping, each with a per-call
 * listener, plus the channel name.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.LocationListener;

public interface LocationPluginProtocol {

	void startLocate(Activity activity, String params, LocationListener listener);

	void stopLocate(Activity activity, LocationListener listener);

	String getLocationChannel();
}
