package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's instrumentation Logger (com.safedk.android.utils.Logger): only d(String),
 * which the SafeDK-instrumented call sites use; it writes the message to the Android log.
 */
public class Logger {
	private static final String TAG = "SafeDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
