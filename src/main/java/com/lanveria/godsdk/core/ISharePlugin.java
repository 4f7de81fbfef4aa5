/*
 * Game-facing share queries: the supported channels and a default, and probing and calling
 * channel-specific methods by name with a raw Map; the share actions themselves are declared in
 * SharePluginProtocol.
 */
package com.lanveria.godsdk.core;

import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface ISharePlugin extends IPlugin {

	Set<String> getSupportingShareChannels();

	String getDefaultShareChannel();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String shareChannel, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String shareChannel, String methodName, Map params, SpecialMethodListener listener);
}
