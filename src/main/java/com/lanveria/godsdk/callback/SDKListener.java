/*
 * Init and quit results. Facebook's initSDK calls only onInitSuccess.
 */
package com.lanveria.godsdk.callback;

public interface SDKListener {

	void onInitSuccess(CallbackStatus status);

	void onInitFailed(CallbackStatus status);

	void onQuitSuccess(CallbackStatus status);

	void onQuitCancel(CallbackStatus status);
}
