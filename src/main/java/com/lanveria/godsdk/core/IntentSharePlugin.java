/*
 * Shared base for share plugins: a subclass supplies only its channel name and buildShareIntent.
 * share parses the params as JSON, starts the built Intent and reports through answer, while the
 * four other actions go to unsupported. Both reporting helpers post to the main thread and do
 * nothing for a null listener. textIntent, imageIntent and isInstalled are static so that subclass
 * builders and special methods can reuse them.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用 Intent 把分享内容交给已安装的应用（与游戏自己的应用分享相同：ACTION_SEND 加应用包名）。
 * 应用不回传分享结果，所以 Intent 交出后即回调 onComplete；应用未安装或参数不对时回调 onError。
 * 只支持分享，授权、用户信息、好友列表与关注一律回调 onError。
 */
abstract class IntentSharePlugin implements SharePluginProtocol {
	/**
	 * First value of each CallbackStatus sent by answer and unsupported: 70000 on success and
	 * 70200 on any failure. The second value tells the cases apart: 0 for success, -2 for a failed
	 * share and -1 for an unsupported action.
	 */
	static final int STATUS_SHARE_SUCCESS = 70000;
	static final int STATUS_SHARE_FAILED = 70200;

	/**
	 * Fixed at construction ("qq" or "weixin" in the subclasses), passed with every callback and
	 * returned by getShareChannel.
	 */
	private final String mShareChannel;

	IntentSharePlugin(String shareChannel) {
		mShareChannel = shareChannel;
	}

	/**
	 * 按分享参数生成交给应用的 Intent
	 */
	abstract Intent buildShareIntent(JSONObject params) throws JSONException;

	@Override
	public void share(Activity activity, String params, ShareListener listener) {
		try {
			// Parsing and Intent building run before startActivity, so bad JSON or a missing
			// required key throws into the catch. When no installed activity matches,
			// startActivity throws ActivityNotFoundException, which also ends in onError.
			activity.startActivity(buildShareIntent(new JSONObject(params)));
			answer(listener, mShareChannel, true, "分享内容已交给应用");
		} catch (Exception e) {
			// The message carries the exception's toString, that is its class and detail; the
			// callback reports action ACTION_SHARE.
			answer(listener, mShareChannel, false, "分享失败：" + e);
		}
	}

	@Override
	public void authorize(Activity activity, String params, ShareListener listener) {
		unsupported(listener, mShareChannel, GodSDKShare.ACTION_AUTHORIZING);
	}

	@Override
	public Map<String, Object> getUserInfo(Activity activity, String params, ShareListener listener) {
		unsupported(listener, mShareChannel, GodSDKShare.ACTION_USER_INFOR);
		// Returns null in every case; the only report is the onError that unsupported posts.
		return null;
	}

	@Override
	public void listFriend(Activity activity, String params, ShareListener listener) {
		unsupported(listener, mShareChannel, GodSDKShare.ACTION_GETTING_FRIEND_LIST);
	}

	@Override
	public void followFriend(Activity activity, String params, ShareListener listener) {
		unsupported(listener, mShareChannel, GodSDKShare.ACTION_FOLLOWING_USER);
	}

	@Override
	public String getShareChannel() {
		return mShareChannel;
	}

	/**
	 * 在主线程回调分享结果
	 */
	static void answer(final ShareListener listener, final String shareChannel, final boolean success,
			final String msg) {
		// A null listener means no report at all, even on failure.
		if (listener == null) {
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (success) {
					listener.onComplete(CallbackStatus.obtain(STATUS_SHARE_SUCCESS, 0, msg), shareChannel,
							GodSDKShare.ACTION_SHARE);
				} else {
					listener.onError(CallbackStatus.obtain(STATUS_SHARE_FAILED, -2, msg), shareChannel,
							GodSDKShare.ACTION_SHARE);
				}
			}
		});
	}

	static void unsupported(final ShareListener listener, final String shareChannel, final int action) {
		if (listener == null) {
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The second value is -1 rather than the -2 of a failed share, and the message
				// starts with the channel, e.g. "qq 不支持此操作".
				listener.onError(CallbackStatus.obtain(STATUS_SHARE_FAILED, -1, shareChannel + " 不支持此操作"),
						shareChannel, action);
			}
		});
	}

	/**
	 * 文字分享的 Intent
	 */
	static Intent textIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Only the type and EXTRA_TEXT are set here; the subclass adds the target package or
		// component afterwards.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * 本地图片分享的 Intent；路径可带 "file://" 前缀
	 */
	static Intent imageIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path.replaceFirst("^file://", ""))));
		return intent;
	}

	/**
	 * 问 PackageManager 应用是否已安装
	 */
	static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package data, since only existence matters. Only
			// NameNotFoundException maps to false; any other exception reaches the caller.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
