/*
 * Debug reads the tag from here on every call, and for i and d the mode as well.
 */
package com.lanveria.godsdk.core;

/**
 * GodSDK 各功能模块的公共接口
 */
public interface IPlugin {

	PluginType getPluginType();

	void setDebugMode(boolean debugMode);

	boolean getDebugMode();

	String getDebugTag();
}
