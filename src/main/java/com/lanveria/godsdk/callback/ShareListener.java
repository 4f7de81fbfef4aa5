/*
 * Share results for a channel. The action tells which call answered, such as share or authorize.
 */
package com.lanveria.godsdk.callback;

public interface ShareListener {

	void onComplete(CallbackStatus status, String shareChannel, int action);

	void onError(CallbackStatus status, String shareChannel, int action);

	void onCancel(CallbackStatus status, String shareChannel, int action);
}
