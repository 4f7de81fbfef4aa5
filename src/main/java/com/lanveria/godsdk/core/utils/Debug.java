/*
 * Mode and tag are read from the plugin on every call rather than cached, so a setDebugMode change
 * or a new tag applies from the next message onward.
 */
package com.lanveria.godsdk.core.utils;

import android.util.Log;

import com.lanveria.godsdk.core.IPlugin;

/**
 * 按插件的调试标记打印日志：i、d 只在调试模式下打印，e 总是打印
 */
public class Debug {
	private final IPlugin mPlugin;

	public Debug(IPlugin plugin) {
		mPlugin = plugin;
	}

	public void i(String msg) {
		if (mPlugin.getDebugMode()) {
			Log.i(mPlugin.getDebugTag(), msg);
		}
	}

	public void d(String msg) {
		if (mPlugin.getDebugMode()) {
			Log.d(mPlugin.getDebugTag(), msg);
		}
	}

	public void e(String msg) {
		Log.e(mPlugin.getDebugTag(), msg);
	}

	public void e(String msg, Throwable tr) {
		Log.e(mPlugin.getDebugTag(), msg, tr);
	}
}
