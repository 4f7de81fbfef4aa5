/*
 * Lifecycle that QQ and Wechat implement: initSDK with a String config map and a listener, and
 * getPluginByType returning the object that serves a type or null (QQ only for SHARE, Wechat for
 * IAP and SHARE), then quit and release.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

public interface SDKPluginProtocol {

	boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener);

	ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener();

	Object getPluginByType(PluginType type);

	boolean isQuitRequired();

	void quit(Activity activity, SDKListener listener);

	void release(Activity activity);
}
