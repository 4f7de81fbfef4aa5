/*
 * Reports invite errors with a status and the invite channel.
 */
package com.lanveria.godsdk.callback;

public interface InviteListener {

	void onError(CallbackStatus status, String inviteChannel);
}
