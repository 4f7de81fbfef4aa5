/*
 * Routes login, logout, switch-account and quit requests to third-party SDKs. Each call reads the
 * login tag from the ThirdPartyLogin dictionary. The "facebook" tag uses the game activity's own
 * login and logout; every other tag goes through GodSDK. Requests that change login state are
 * posted to the game handler, while queries such as user ID, login state and feature support call
 * GodSDKHelper directly on the calling thread.
 */
package com.lanveria.entity.godsdk.thirdPartyLogin;

import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.godsdk.core.GodSDKAccount;

public class ThirdPartyLoginHandler {
	/**
	 * Only DICT_NAME and KEY_LOGINTAG are read here; the caller must set the tag before each
	 * request.
	 */
	public static final String DICT_NAME = "ThirdPartyLogin";
	public static final String KEY_TOKEN = "Token";
	public static final String KEY_FLAG = "Flag";
	public static final String KEY_LOGINTAG = "LoginTag";
	public static final String Key_PARAMS = "ExtraParams";
	public static final String LOGIN_CALLBACK = "ThirdPartyLoginCallBack";
	public static final String LOGOUT_CALLBACK = "ThirdPartyLogoutCallBack";
	public static final String SWITCH_ACCOUNT_CALLBACK = "ThirdPartySwitchAccountCallBack";

	private static ThirdPartyLoginHandler s_instance;

	/**
	 * Created on first call and reused afterward; the private constructor makes this the only way
	 * to obtain one.
	 */
	public static ThirdPartyLoginHandler getInstance() {
		if (s_instance == null) {
			s_instance = new ThirdPartyLoginHandler();
		}
		return s_instance;
	}

	private ThirdPartyLoginHandler() {
	}

	public void requestThirdPartyLogin() {
		// The tag is read once and captured as final, so the posted task uses the value seen at
		// request time even if the dictionary changes before it runs.
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
        if (loginTag.equals("facebook")) {
        	// Facebook login is called directly on the calling thread instead of going through the
        	// handler.
        	Game.mActivity.requestFaceBookLogin();;
		}else {
			postInMainThread(new Runnable() {
				@Override
				public void run() {
					GodSDKHelper.getInstance().requestLogin(loginTag);
				}
			});
		} 
	}

    public void getThirdPartyUserId() {
        Log.d("DevUser getUserId getThirdPartyUserId", "");
        String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
        GodSDKHelper.getInstance().getUserId(loginTag);
    }

    public void isThirdPartyLogined() {
        Log.d("DevUser isThirdPartyLogined", "");
        String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
        GodSDKHelper.getInstance().isThirdPartyLogined(loginTag);
    }


	public void isThirdPartySupportSwitchAccount() {
		String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		GodSDKHelper.getInstance().isSupportSwitchAccountForLua(loginTag);
	}

	public void requestThirdPartySwitchAccount() {
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestSwitchAccount(loginTag);
			}
		});
	}

	/**
	 * This is the only query that needs no login tag.
	 */
	public void isThirdPartySupportLogout() {
		GodSDKHelper.getInstance().isSupportQuitForLua();
	}

	public void requestThirdPartyLogout() {
		// As with the login: "facebook" logs out through Game, every other tag through GodSDK.
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		if ("facebook".equals(loginTag)) {
			Game.mActivity.requestFaceBookLogOut();
		} else {
			postInMainThread(new Runnable() {
				@Override
				public void run() {
					// Logout goes to GodSDKAccount with the game activity rather than through
					// GodSDKHelper, which handles login.
					GodSDKAccount.getInstance().requestLogout(Game.mActivity, loginTag);
				}
			});
		}
	}

	/**
	 * This is posted like the other state-changing requests but takes no tag.
	 */
	public void requestThirdPartyQuit() {
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestGodSDKQuit();
			}
		});
	}

	/**
	 * The game handler decides which thread runs r, and the task runs later, so callers return
	 * before the SDK call happens.
	 */
	private void postInMainThread(Runnable r) {
		Game.getGameHandler().post(r);
	}
}
