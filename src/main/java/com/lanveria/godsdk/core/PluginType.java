/*
 * Each constant is a distinct power of two, so a sum decodes uniquely: 6 & SHARE(4) is nonzero,
 * while 6 & PUSH(8) is zero.
 */
package com.lanveria.godsdk.core;

/**
 * 插件功能类型。每种类型占一个二进制位，GodSDKPlugins.xml 中的 pluginType 是这些位之和，
 * 例如同时提供支付(2)与分享(4)的插件写 6。
 */
public enum PluginType {
	ACCOUNT(1),
	IAP(2),
	SHARE(4),
	PUSH(8),
	ADVERTISEMENT(16),
	ANALYTICS(32),
	INVITE(64),
	LOCATION(128),
	ACTIVITYCENTER(256),
	SDK(512);

	private final int mType;

	PluginType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
