/*
 * Payment plugin operations; Wechat implements them with pmode "431" and a JSON order string for
 * pay.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;

public interface IAPPluginProtocol {

	void pay(Activity activity, String params, IAPListener listener);

	/** @return 支付前需要的登录 loginTag，不需要登录时为 null */
	String isLoginRequired();

	String getPmode();
}
