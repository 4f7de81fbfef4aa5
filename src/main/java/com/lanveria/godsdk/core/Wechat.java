/*
 * Share and payment plugin that getPluginByType returns for IAP and SHARE. initSDK must run first,
 * because it stores the Activity, the appId from params and the OpenSDK IWXAPI that pay and the
 * special methods use. Sharing runs through IntentSharePlugin.share with an Intent aimed at
 * PACKAGE_NAME, or at the TIMELINE activity when circleOfFriends is set. Payment builds a PayReq
 * from the order JSON and sends it through IWXAPI.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信插件：分享渠道 "weixin"（用 Intent 交给微信），支付方式 "431"（微信支付，经微信 OpenSDK）。
 * 配置参数 appId 是微信开放平台的应用 id。
 */
public class Wechat extends IntentSharePlugin implements SDKPluginProtocol, IAPPluginProtocol {
	private static final String PACKAGE_NAME = "com.tencent.mm";
	/**
	 * One explicit component shared by buildShareIntent and isSupportSendToFriendsCircle, so the
	 * check tests the same activity that a timeline share starts.
	 */
	private static final ComponentName TIMELINE = new ComponentName(PACKAGE_NAME,
			"com.tencent.mm.ui.tools.ShareToTimeLineUI");

	/**
	 * Set only in initSDK; isWXAppInstalled, isWXAppSupportPayment and
	 * isSupportSendToFriendsCircle use it to reach the package manager.
	 */
	private Activity mActivity;
	/**
	 * Null when initSDK got null params or no "appId" key; copied into every PayReq.
	 */
	private String mAppId;
	private IWXAPI mApi;

	public Wechat() {
		super("weixin");
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener) {
		mActivity = activity;
		mAppId = params == null ? null : params.get("appId");
		mApi = WXAPIFactory.createWXAPI(activity, mAppId, true);
		mApi.registerApp(mAppId);
		// Reported after registerApp with no check of its result; the listener must not be null.
		listener.onInitSuccess(CallbackStatus.obtain(0, 0, "Wechat"));
		return true;
	}

	@Override
	public ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener() {
		return null;
	}

	@Override
	public Object getPluginByType(PluginType type) {
		return type == PluginType.IAP || type == PluginType.SHARE ? this : null;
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
	 * type 1 文字(text)，2 本地图片(imgUrl)，3 网页(webUrl、title、desc)；circleOfFriends 为 true 时发到朋友圈
	 */
	@Override
	Intent buildShareIntent(JSONObject params) throws JSONException {
		Intent intent;
		// getInt makes type required: a missing or non-numeric type throws, and share reports
		// onError.
		switch (params.getInt("type")) {
			case 1:
				intent = textIntent(params.getString("text"));
				break;
			case 2:
				intent = imageIntent(params.getString("imgUrl"));
				break;
			// Type 3 and any other number share a web link as text, with webUrl required and title
			// and desc defaulting to empty: {"type":3,"title":"A","webUrl":"u"} gives "A\n\nu".
			default:
				intent = textIntent(params.optString("title") + "\n" + params.optString("desc") + "\n"
						+ params.getString("webUrl"));
				break;
		}
		// setComponent targets the one timeline activity; otherwise setPackage lets the system
		// pick among PACKAGE_NAME's activities that accept ACTION_SEND.
		if (params.optBoolean("circleOfFriends")) {
			intent.setComponent(TIMELINE);
		} else {
			intent.setPackage(PACKAGE_NAME);
		}
		return intent;
	}

	/**
	 * params 是服务端为微信支付下的预支付单：partnerid、prepayid、package、noncestr、timestamp、sign。
	 * 请求发出后结果由微信回调，请求发不出时回调 onPayFailed。
	 */
	@Override
	public void pay(Activity activity, String params, final IAPListener listener) {
		// Holds the failure text of whichever path fails; a successful send returns early and
		// never reaches the callback below.
		String msg;
		try {
			JSONObject order = new JSONObject(params);
			PayReq req = new PayReq();
			req.appId = mAppId;
			req.partnerId = order.getString("partnerid");
			req.prepayId = order.getString("prepayid");
			// Only package is optional and defaults to "Sign=WXPay"; each other missing key throws
			// JSONException.
			req.packageValue = order.optString("package", "Sign=WXPay");
			req.nonceStr = order.getString("noncestr");
			req.timeStamp = order.getString("timestamp");
			req.sign = order.getString("sign");
			// A true result ends the method here, with no callback from this code.
			if (mApi.sendReq(req)) {
				return;
			}
			msg = "微信支付请求未能发出";
		} catch (JSONException e) {
			msg = "微信支付参数不对：" + e.getMessage();
		}
		// Copied into a final local because the anonymous Runnable can capture only final
		// variables, and msg is assigned on two paths.
		final String failure = msg;
		if (listener != null) {
			GodSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Failures carry 20100 with -2, plus pmode "431" from getPmode.
					listener.onPayFailed(CallbackStatus.obtain(20100, -2, failure), getPmode());
				}
			});
		}
	}

	@Override
	public String isLoginRequired() {
		return null;
	}

	@Override
	public String getPmode() {
		return "431";
	}

	public Boolean isWXAppInstalled(Map params, SpecialMethodListener listener) {
		return isInstalled(mActivity, PACKAGE_NAME);
	}

	public Boolean isWXAppSupportPayment(Map params, SpecialMethodListener listener) {
		// Because && short-circuits, the supported API level is read only when the package is
		// installed; it must be at least Build.PAY_SUPPORTED_SDK_INT.
		return isInstalled(mActivity, PACKAGE_NAME) && mApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	/**
	 * 微信的朋友圈分享界面能否接收分享
	 */
	public Boolean isSupportSendToFriendsCircle(Map params, SpecialMethodListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND).setComponent(TIMELINE);
		// resolveActivity returns null when the timeline activity does not exist or cannot be
		// resolved, for example when the app is not installed.
		return intent.resolveActivity(mActivity.getPackageManager()) != null;
	}
}
