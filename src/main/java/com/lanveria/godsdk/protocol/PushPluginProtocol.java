/*
 * Push plugin operations. Each alias and tag operation takes a listener on each call and is paired
 * with an isSupport query, while switching push on or off, the registration id and the push name
 * need no listener.
 */
package com.lanveria.godsdk.protocol;

import android.content.Context;

import com.lanveria.godsdk.callback.PushListener;

import java.util.List;

public interface PushPluginProtocol {

	void turnOnPush(Context context);

	void turnOffPush(Context context);

	boolean isSupportAddAlias();

	void addAlias(Context context, String alias, PushListener listener);

	boolean isSupportRemoveAlias();

	void removeAlias(Context context, String alias, PushListener listener);

	boolean isSupportSetTags();

	void setTags(Context context, List<String> tags, PushListener listener);

	/** GodSDKPush 按此名字反射查找 */
	boolean isSupportRemovetTags();

	void removeTags(Context context, List<String> tags, PushListener listener);

	String getRegistrationId(Context context);

	String getPushName();
}
