/*
 * Invite plugin operations: invite with string params and a per-call listener, plus the channel
 * name.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.InviteListener;

public interface InvitePluginProtocol {

	void invite(Activity activity, String params, InviteListener listener);

	String getInviteChannel();
}
