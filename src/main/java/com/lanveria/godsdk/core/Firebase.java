/*
 * Acts only as a push plugin: getPluginByType returns this object for PUSH and null for every
 * other type, and it needs no lifecycle listener or quit step. turnOnPush starts an asynchronous
 * token fetch. On success the token is cached in mRegistrationId and broadcast with the push name,
 * so getRegistrationId returns null until that callback has run. The alias and tag methods answer
 * at once, on the calling thread, with a failure status whose main and sub codes differ by one,
 * for example 40100/40101.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.List;
import java.util.Map;

/**
 * Firebase 推送插件：推送名 "google"。开启推送时向 Firebase Messaging 取注册 token，
 * 取到后经 GodSDKPush.broadcastGetRegistrationId 广播出去。不支持别名与标签。
 */
public class Firebase implements SDKPluginProtocol, PushPluginProtocol {
	private static final String PUSH_NAME = "google";

	/**
	 * Written only by the token callback in turnOnPush; each later successful fetch overwrites it.
	 */
	private String mRegistrationId;

	@Override
	public boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener) {
		// Needs no params and reports success synchronously, with codes 0/0, before returning
		// true.
		listener.onInitSuccess(CallbackStatus.obtain(0, 0, "Firebase"));
		return true;
	}

	@Override
	public ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener() {
		return null;
	}

	@Override
	public Object getPluginByType(PluginType type) {
		return type == PluginType.PUSH ? this : null;
	}

	@Override
	public boolean isQuitRequired() {
		return false;
	}

	@Override
	public void quit(Activity activity, SDKListener listener) {
	}

	@Override
	public void release(Activity activity) {
	}

	@Override
	public void turnOnPush(final Context context) {
		// A failed task is ignored: nothing is cached or broadcast and no error is reported, so
		// any earlier token stays in place.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				if (task.isSuccessful()) {
					mRegistrationId = task.getResult();
					GodSDKPush.broadcastGetRegistrationId(context, mRegistrationId, PUSH_NAME);
				}
			}
		});
	}

	@Override
	public void turnOffPush(Context context) {
	}

	@Override
	public boolean isSupportAddAlias() {
		return false;
	}

	@Override
	public void addAlias(Context context, String alias, PushListener listener) {
		// Reports failure straight to the listener without contacting Firebase; isSupportAddAlias
		// returning false lets callers skip this call.
		listener.onAddAliasFailed(CallbackStatus.obtain(40100, 40101, "不支持添加别名"), PUSH_NAME);
	}

	@Override
	public boolean isSupportRemoveAlias() {
		return false;
	}

	@Override
	public void removeAlias(Context context, String alias, PushListener listener) {
		listener.onRemoveAliasFailed(CallbackStatus.obtain(40300, 40301, "不支持去除别名"), PUSH_NAME);
	}

	@Override
	public boolean isSupportSetTags() {
		return false;
	}

	@Override
	public void setTags(Context context, List<String> tags, PushListener listener) {
		listener.onSetTagsFailed(CallbackStatus.obtain(40500, 40501, "不支持设置标签"), PUSH_NAME);
	}

	@Override
	public boolean isSupportRemovetTags() {
		return false;
	}

	@Override
	public void removeTags(Context context, List<String> tags, PushListener listener) {
		listener.onRemoveTagsFailed(CallbackStatus.obtain(40700, 40701, "不支持去除标签"), PUSH_NAME);
	}

	@Override
	public String getRegistrationId(Context context) {
		// Null until the first successful token fetch in turnOnPush.
		return mRegistrationId;
	}

	@Override
	public String getPushName() {
		return PUSH_NAME;
	}
}
