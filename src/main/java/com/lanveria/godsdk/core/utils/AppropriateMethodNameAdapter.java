/*
 * Returns methodName unchanged for every loginTag, including null.
 */
package com.lanveria.godsdk.core.utils;

/**
 * 为某个 loginTag 的插件找出与通用方法名对应的特殊方法名。目前各插件都用通用方法名。
 */
public class AppropriateMethodNameAdapter {

	public static String getSuitableMethod(String methodName, String loginTag) {
		return methodName;
	}
}
