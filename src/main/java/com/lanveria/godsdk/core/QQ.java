/*
 * Share plugin for the channel "qq" that reads no configuration. initSDK succeeds at once, and
 * getPluginByType exposes the plugin only for SHARE. Sharing runs through IntentSharePlugin.share
 * with the Intent from buildShareIntent, limited to PACKAGE_NAME. isSupportQQ is a special method
 * that answers directly from the installed-package check.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 插件：分享渠道 "qq"，用 Intent 把分享内容交给手机 QQ。
 */
public class QQ extends IntentSharePlugin implements SDKPluginProtocol {
	private static final String PACKAGE_NAME = "com.tencent.mobileqq";
	/** shareType 2：只分享图片（GodSDKShareHelper.QQ_SHARE_TYPE_ONLY_IAMGE） */
	private static final int SHARE_TYPE_ONLY_IMAGE = 2;

	public QQ() {
		super("qq");
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener) {
		// Reads no params and makes no check; the listener is called synchronously before true is
		// returned, so it must not be null.
		listener.onInitSuccess(CallbackStatus.obtain(0, 0, "QQ"));
		return true;
	}

	@Override
	public ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener() {
		return null;
	}

	@Override
	public Object getPluginByType(PluginType type) {
		// Every other type, IAP included, gets null.
		return type == PluginType.SHARE ? this : null;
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

	/**
	 * shareType 2 分享本地图片 imageUrl，其余分享 title、summary 与 targetUrl 组成的文字。
	 * 分享给好友与分享到空间（type 1 / 2）都交给手机 QQ，由用户在 QQ 中选择。
	 */
	@Override
	Intent buildShareIntent(JSONObject params) throws JSONException {
		Intent intent;
		// A missing shareType reads as 0 and takes the text branch. Only exactly 2 shares an
		// image, and then a missing imageUrl throws, which share reports as onError.
		if (params.optInt("shareType") == SHARE_TYPE_ONLY_IMAGE) {
			intent = imageIntent(params.getString("imageUrl"));
		} else {
			// Missing keys become empty strings: title "T" with only targetUrl "u" gives "T\n\nu".
			intent = textIntent(params.optString("title") + "\n" + params.optString("summary") + "\n"
					+ params.optString("targetUrl"));
		}
		// Limits resolution to activities of PACKAGE_NAME; if the package is absent, startActivity
		// throws and share reports an error.
		return intent.setPackage(PACKAGE_NAME);
	}

	/**
	 * 手机 QQ 是否已安装；params 中 "Activity" 为调用的 Activity
	 */
	public Boolean isSupportQQ(Map params, SpecialMethodListener listener) {
		// The caller must put an Activity under the key "Activity" in params; the answer is
		// returned, not sent to the listener.
		return isInstalled((Activity) params.get("Activity"), PACKAGE_NAME);
	}
}
