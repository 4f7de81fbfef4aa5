/*
 * Game-facing location feature: starting and stopping location with or without a named channel,
 * and reading a location String for a channel. Updates go to one listener set in advance through
 * setLocationListener. It also lists the supported channels and a default, and probes and calls
 * channel-specific methods by name. LocationPluginProtocol, by contrast, takes a listener on each
 * start and stop call.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.LocationListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface ILocationPlugin extends IPlugin {

	void startLocate(Activity activity, String params);

	void startLocate(Activity activity, String params, String locationChannel);

	void stopLocate(Activity activity);

	void stopLocate(Activity activity, String locationChannel);

	String getLocation(Activity activity, String locationChannel);

	void setLocationListener(LocationListener listener);

	Set<String> getSupportingLocationChannels();

	String getDefaultLocationChannel();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String locationChannel, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String locationChannel, String methodName, Map params, SpecialMethodListener listener);
}
