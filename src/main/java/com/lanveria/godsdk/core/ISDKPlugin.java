/*
 * Game-facing SDK lifecycle: a boolean initSDK that takes an Integer iterator for activity request
 * codes and class names to exclude, plus a listener, quit and release, and the version code and
 * name.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.SDKListener;

public interface ISDKPlugin extends IPlugin {

	boolean initSDK(Activity activity, GodSDK.IGodSDKIterator<Integer> activityRequestCodeIterator,
			String... excludedClassName);

	void setSDKListener(SDKListener listener);

	boolean isQuitRequired();

	void quit(Activity activity);

	void release(Activity activity);

	int getVersionCode();

	String getVersionName();
}
