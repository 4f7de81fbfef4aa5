package com.lanveria.videodemo.utils;

import android.util.Log;

/**
 * Log levels of the voice classes: d debug, e error, f flow (info), s server addresses (verbose).
 */
public class LogUtils {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void f(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void s(String tag, String msg) {
		Log.v(tag, msg);
	}
}
