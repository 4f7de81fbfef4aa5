/*
 * Operations of a login plugin: login, state and user-id queries, switching and logging out with
 * their isSupport checks, a loginTag, and a float view with show and hide calls; the actions
 * report through an AccountListener.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;

public interface AccountPluginProtocol {

	void login(Activity activity, AccountListener listener);

	boolean isLogined(Activity activity);

	String getUserID(Activity activity);

	boolean isSupportSwitchAccount();

	void switchAccount(Activity activity, AccountListener listener);

	String getLoginTag();

	boolean isSupportLogout();

	void logout(Activity activity, AccountListener listener);

	boolean isFloatViewRequired();

	void showFloatView(Activity activity);

	void hideFloatView(Activity activity);
}
