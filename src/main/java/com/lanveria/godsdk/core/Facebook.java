/*
 * Adapts the Facebook SDK to the account and share plugin protocols. initSDK has to run first,
 * because it creates the CallbackManager and ShareDialog and registers the login and share
 * callbacks that later calls rely on. Activity results reach Facebook through mLifeCycleListener,
 * which hands them to the CallbackManager. login and switchAccount store the listener and the
 * mode, and logIn sets mLoggingIn. The shared login callback reports only while that flag is set.
 * Shares work the same way through mSharing, read once by isOwnShare.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook 插件：登录标识 "facebook"（与 GameActivity 同用 Facebook SDK 的 LoginManager 与
 * AccessToken），分享渠道 "facebook"（ShareDialog）。
 */
public class Facebook implements SDKPluginProtocol, AccountPluginProtocol, SharePluginProtocol {
	private static final String TAG = "facebook";

	/**
	 * Null until initSDK runs.
	 */
	private CallbackManager mCallbackManager;
	private ShareDialog mShareDialog;
	private AccountListener mAccountListener;
	private ShareListener mShareListener;
	/** 本插件发起的登录、分享尚未得到结果（同一 Facebook 回调也会听到 GameActivity 发起的登录与分享） */
	private boolean mLoggingIn = false;
	private boolean mSharing = false;
	/** 当前的登录是切换账号发起的 */
	private boolean mSwitching = false;

	private final ActivityAgent.ActivityLifeCycleListener mLifeCycleListener = new ActivityAgent.ActivityLifeCycleListener() {
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			// The CallbackManager routes the result to the login or share callback that started
			// the screen.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	};

	private final FacebookCallback<LoginResult> mLoginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult result) {
			// Each outcome goes through onLoginAnswer, which drops answers to logins not started
			// here.
			onLoginAnswer(true, "登录成功");
		}

		@Override
		public void onCancel() {
			onLoginAnswer(false, "用户取消登录");
		}

		@Override
		public void onError(FacebookException error) {
			onLoginAnswer(false, "登录失败：" + error.getMessage());
		}
	};

	@Override
	public boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener) {
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();
		mShareDialog = new ShareDialog(activity);
		// LoginManager is a shared instance. Its answers come through this plugin's
		// CallbackManager.
		LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
		mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				// isOwnShare clears the flag, so later answers are ignored until the next share.
				if (isOwnShare()) {
					mShareListener.onComplete(CallbackStatus.obtain(IntentSharePlugin.STATUS_SHARE_SUCCESS, 0, "分享成功"),
							TAG, GodSDKShare.ACTION_SHARE);
				}
			}

			@Override
			public void onCancel() {
				if (isOwnShare()) {
					// Cancel uses sub -1 and error uses sub -2. Both use the share-failed main
					// status.
					mShareListener.onCancel(CallbackStatus.obtain(IntentSharePlugin.STATUS_SHARE_FAILED, -1, "用户取消分享"),
							TAG, GodSDKShare.ACTION_SHARE);
				}
			}

			@Override
			public void onError(FacebookException error) {
				if (isOwnShare()) {
					mShareListener.onError(CallbackStatus.obtain(IntentSharePlugin.STATUS_SHARE_FAILED, -2, error.getMessage()),
							TAG, GodSDKShare.ACTION_SHARE);
				}
			}
		});
		// Init reports success and returns true without further checks.
		listener.onInitSuccess(CallbackStatus.obtain(0, 0, "Facebook"));
		return true;
	}

	@Override
	public ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener() {
		return mLifeCycleListener;
	}

	@Override
	public Object getPluginByType(PluginType type) {
		// ACCOUNT and SHARE return this plugin. Every other type returns null.
		return type == PluginType.ACCOUNT || type == PluginType.SHARE ? this : null;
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

	// ---------------- 账号 ----------------

	@Override
	public void login(Activity activity, AccountListener listener) {
		mAccountListener = listener;
		// A plain login, so the results go to the onLogin methods.
		mSwitching = false;
		if (isLogined(activity)) {
			// With a valid token no Facebook screen opens. The answer "已登录" is posted through
			// GodSDK.runOnMainThread.
			GodSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					onLoginResult(true, "已登录");
				}
			});
			return;
		}
		logIn(activity);
	}

	private void logIn(Activity activity) {
		mLoggingIn = true;
		// Asks for the "gaming_profile" read permission. The answer arrives in mLoginCallback
		// after the activity result.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("gaming_profile"));
	}

	private void onLoginAnswer(boolean success, String msg) {
		if (mLoggingIn) {
			// The flag is cleared before reporting, so a second answer for the same login is
			// ignored.
			mLoggingIn = false;
			onLoginResult(success, msg);
		}
	}

	private void onLoginResult(boolean success, String msg) {
		// Without a listener the result is dropped.
		if (mAccountListener == null) {
			return;
		}
		// A switch answers 10400/0 or 10500/-2, and a login answers 10000/0 or 10100/-2.
		if (mSwitching) {
			if (success) {
				mAccountListener.onSwitchAccountSuccess(CallbackStatus.obtain(10400, 0, msg), TAG);
			} else {
				mAccountListener.onSwitchAccountFailed(CallbackStatus.obtain(10500, -2, msg), TAG);
			}
		} else if (success) {
			mAccountListener.onLoginSuccess(CallbackStatus.obtain(10000, 0, msg), TAG);
		} else {
			mAccountListener.onLoginFailed(CallbackStatus.obtain(10100, -2, msg), TAG);
		}
	}

	@Override
	public boolean isLogined(Activity activity) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// An expired token counts as logged out.
		return token != null && !token.isExpired();
	}

	@Override
	public String getUserID(Activity activity) {
		// Null when not logged in.
		return isLogined(activity) ? AccessToken.getCurrentAccessToken().getUserId() : null;
	}

	public String getAccessToken(Activity activity) {
		return isLogined(activity) ? AccessToken.getCurrentAccessToken().getToken() : null;
	}

	@Override
	public boolean isSupportSwitchAccount() {
		return true;
	}

	/**
	 * 登出当前帐号后重新登录，结果回调 onSwitchAccountSuccess / onSwitchAccountFailed
	 */
	@Override
	public void switchAccount(Activity activity, AccountListener listener) {
		mAccountListener = listener;
		mSwitching = true;
		// The local token is cleared first, so the new login cannot reuse the old account. Its
		// outcome goes to the onSwitchAccount methods.
		signOut();
		logIn(activity);
	}

	@Override
	public String getLoginTag() {
		return TAG;
	}

	@Override
	public boolean isSupportLogout() {
		return true;
	}

	@Override
	public void logout(Activity activity, final AccountListener listener) {
		// Only the SDK's current token and profile are cleared. A null listener means no callback.
		signOut();
		if (listener != null) {
			GodSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onLogoutSuccess(CallbackStatus.obtain(10200, 0, "登出成功"), TAG);
				}
			});
		}
	}

	private void signOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	@Override
	public boolean isFloatViewRequired() {
		return false;
	}

	@Override
	public void showFloatView(Activity activity) {
	}

	@Override
	public void hideFloatView(Activity activity) {
	}

	/**
	 * 登录信息：extras 中 "loginInfo" 为 JSON 文本 {token, userId}；未登录时回调 onCallFailed。
	 * 同一 Map 也作返回值。params 中 "Activity" 为调用的 Activity（可无）。
	 */
	public Object getLoginExtraInfos(Map params, SpecialMethodListener listener) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Same test as isLogined. Failure answers 30100/-1 and returns null.
		if (token == null || token.isExpired()) {
			if (listener != null) {
				listener.onCallFailed(CallbackStatus.obtain(30100, -1, "未登录"), null);
			}
			return null;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("token", token.getToken());
		info.put("userId", token.getUserId());
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("methodName", "getLoginExtraInfos");
		// loginInfo is JSON text with the two fields. HashMap does not fix their order.
		extras.put("loginInfo", new JSONObject(info).toString());
		if (listener != null) {
			// The success status carries the same map that is passed and returned.
			CallbackStatus status = CallbackStatus.obtain(30000, 0, "成功");
			status.setExtras(extras);
			listener.onCallSuccess(status, extras);
		}
		return extras;
	}

	/**
	 * 记录 Facebook 应用事件：params 中 "eventName" 为事件名（GodSDKHelper.reportEvent）。
	 */
	public Object logFacebookEvent(Map params, SpecialMethodListener listener) {
		String eventName = params == null ? null : (String) params.get("eventName");
		// A missing name or an SDK with no context fails with 30100/-1.
		if (eventName == null || FacebookSdk.getApplicationContext() == null) {
			if (listener != null) {
				listener.onCallFailed(CallbackStatus.obtain(30100, -1, "参数错误"), null);
			}
			return null;
		}
		AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()).logEvent(eventName);
		if (listener != null) {
			listener.onCallSuccess(CallbackStatus.obtain(30000, 0, "成功"), null);
		}
		// Returns null on success too.
		return null;
	}

	// ---------------- 分享 ----------------

	/**
	 * shareType 1 分享本地图片 imgUrl（可带 "file://"），0 分享链接 contentUrl
	 */
	private boolean isOwnShare() {
		// True at most once per share started here with a listener, because reading the flag also
		// clears it.
		boolean own = mSharing && mShareListener != null;
		mSharing = false;
		return own;
	}

	@Override
	public void share(Activity activity, String params, ShareListener listener) {
		mShareListener = listener;
		try {
			JSONObject option = new JSONObject(params);
			ShareContent content;
			// shareType 1 shares a photo and any other value shares a link. A missing field throws
			// and is answered as a failure.
			if (option.getInt("shareType") == 1) {
				String path = option.getString("imgUrl").replaceFirst("^file://", "");
				SharePhoto photo = new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(path)).build();
				content = new SharePhotoContent.Builder().addPhoto(photo).build();
			} else {
				content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(option.getString("contentUrl"))).build();
			}
			// When the dialog cannot show this content type, the throw lands in the catch below
			// and is answered as a failure.
			if (!ShareDialog.canShow(content.getClass())) {
				throw new IllegalStateException("Facebook 分享框不能显示");
			}
			// The flag is set only after every check passes, so early failures never arm it.
			mSharing = true;
			mShareDialog.show(content);
		} catch (Exception e) {
			// IntentSharePlugin.answer reports the failure to the listener.
			IntentSharePlugin.answer(listener, TAG, false, "分享失败：" + e);
		}
	}

	@Override
	public void authorize(Activity activity, String params, ShareListener listener) {
		// Authorize is not supported and is answered as such.
		IntentSharePlugin.unsupported(listener, TAG, GodSDKShare.ACTION_AUTHORIZING);
	}

	@Override
	public Map<String, Object> getUserInfo(Activity activity, String params, ShareListener listener) {
		IntentSharePlugin.unsupported(listener, TAG, GodSDKShare.ACTION_USER_INFOR);
		// Returns null after the unsupported answer.
		return null;
	}

	@Override
	public void listFriend(Activity activity, String params, ShareListener listener) {
		IntentSharePlugin.unsupported(listener, TAG, GodSDKShare.ACTION_GETTING_FRIEND_LIST);
	}

	@Override
	public void followFriend(Activity activity, String params, ShareListener listener) {
		IntentSharePlugin.unsupported(listener, TAG, GodSDKShare.ACTION_FOLLOWING_USER);
	}

	@Override
	public String getShareChannel() {
		return TAG;
	}
}
