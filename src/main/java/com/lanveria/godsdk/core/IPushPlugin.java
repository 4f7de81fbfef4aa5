/*
 * Game-facing push feature: switching push on or off, managing aliases and tags, and reading the
 * registration id and the push name. Each alias or tag operation has an isSupport query beside it.
 * Special methods are keyed by plugin name rather than by channel. Results go to the listener from
 * setPushListener, while PushPluginProtocol's alias and tag methods take a listener on each call.
 */
package com.lanveria.godsdk.core;

import android.content.Context;

import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.List;
import java.util.Map;

public interface IPushPlugin extends IPlugin {

	void setPushListener(PushListener listener);

	void turnOnPush(Context context);

	void turnOffPush(Context context);

	boolean isSupportAddAlias();

	void addAlias(Context context, String alias);

	boolean isSupportRemoveAlias();

	void removeAlias(Context context, String alias);

	boolean isSupportSetTags();

	void setTags(Context context, List<String> tags);

	boolean isSupportRemoveTags();

	void removeTags(Context context, List<String> tags);

	String getRegistrationId(Context context);

	String getPushName();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String pluginName, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String pluginName, String methodName, Map params, SpecialMethodListener listener);
}
