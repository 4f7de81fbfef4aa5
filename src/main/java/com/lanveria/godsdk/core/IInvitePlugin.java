/*
 * Game-facing invite feature: sending an invitation with string params, with or without a named
 * channel, and delivering results to one listener set beforehand through setInviteListener. It
 * also lists the supported channels and a default, and probes and calls channel-specific methods
 * by name with a raw Map. InvitePluginProtocol.invite, by contrast, takes a listener on each call.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.InviteListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface IInvitePlugin extends IPlugin {

	void invite(Activity activity, String params);

	void invite(Activity activity, String params, String inviteChannel);

	void setInviteListener(InviteListener listener);

	Set<String> getSupportingInviteChannels();

	String getDefaultInviteChannel();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String inviteChannel, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String inviteChannel, String methodName, Map params, SpecialMethodListener listener);
}
