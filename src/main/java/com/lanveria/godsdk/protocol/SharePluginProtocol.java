/*
 * Share plugin operations: five actions that each take the Activity, JSON string params and a
 * listener, with getUserInfo also returning a map; IntentSharePlugin implements share and answers
 * the other four with onError.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ShareListener;

import java.util.Map;

public interface SharePluginProtocol {

	void share(Activity activity, String params, ShareListener listener);

	void authorize(Activity activity, String params, ShareListener listener);

	Map<String, Object> getUserInfo(Activity activity, String params, ShareListener listener);

	void listFriend(Activity activity, String params, ShareListener listener);

	void followFriend(Activity activity, String params, ShareListener listener);

	String getShareChannel();
}
