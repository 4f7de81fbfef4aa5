/*
 * Declares the account operations a plugin manager offers on top of IPlugin. Most operations come
 * in two overloads, one without a loginTag and one naming it; getSupportLoginTags and
 * getDefaultLoginTag list the tags a caller can pass. The request methods return void, so their
 * outcomes depend on the listener given to setAccountListener. callSpecialMethod, guarded by
 * isSupportMethod, reaches plugin-specific methods with a raw Map.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface IAccountPlugin extends IPlugin {

	void requestLogin(Activity activity);

	void requestLogin(Activity activity, String loginTag);

	/** @return 已登录的 loginTag，都未登录时为 null */
	String isLogined(Activity activity);

	/**
	 * Answers for one login tag only, whereas the overload above returns which tag is logged in.
	 */
	boolean isLogined(Activity activity, String loginTag);

	String getUserId(Activity activity, String loginTag);

	boolean isSupportSwitchAccount();

	boolean isSupportSwitchAccount(String loginTag);

	void requestSwitchAccount(Activity activity);

	void requestSwitchAccount(Activity activity, String loginTag);

	/**
	 * The request methods return nothing, so this listener is where their results can be
	 * delivered.
	 */
	void setAccountListener(AccountListener listener);

	Set<String> getSupportLoginTags();

	String getDefaultLoginTag();

	boolean isSupportLogout();

	boolean isSupportLogout(String loginTag);

	void requestLogout(Activity activity);

	void requestLogout(Activity activity, String loginTag);

	boolean isFloatViewRequired();

	boolean isFloatViewRequired(String loginTag);

	void showFloatView(Activity activity);

	void showFloatView(Activity activity, String loginTag);

	void hideFloatView(Activity activity);

	void hideFloatView(Activity activity, String loginTag);

	String getAccessToken(Activity activity);

	String getAccessToken(Activity activity, String loginTag);

	Map<String, Object> getLoginExtraInfos(Activity activity);

	Map<String, Object> getLoginExtraInfos(Activity activity, String loginTag);

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String loginTag, String methodName);

	/**
	 * The Map and the result are untyped; their contents depend on the named method, and
	 * isSupportMethod can be checked first.
	 */
	Object callSpecialMethod(String methodName, Map param, SpecialMethodListener listener);

	Object callSpecialMethod(String loginTag, String methodName, Map param, SpecialMethodListener listener);
}
