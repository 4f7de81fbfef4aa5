/*
 * Reports location failures with a status, the channel and an action code.
 */
package com.lanveria.godsdk.callback;

public interface LocationListener {

	void onFailed(CallbackStatus status, String locationChannel, int action);
}
