/*
 * Wraps android.util.Log so each level prints only when its bit is set in LEVEL or when the
 * runtime switch is on. LEVEL is fixed once, when the class loads, from the application's debug
 * flag, while setLogSwitch can later force every level on.
 */
package com.lanveria.app.debug;

import com.lanveria.app.LanveriaApplication;

public class Log {

	private static final int VERBOSE = 1 ;

	private static final int DEBUG = 2 ;

	private static final int INFO = 4 ;

	private static final int WARN = 8 ;

	private static final int ERROR = 16 ;

	private static final int RELEASE = 0 ;

	public static final String ERROR_TAG = "ERROR";

	private static boolean LOG_SWITCH = false;

	private static int LEVEL=0;

	static {
		if (LanveriaApplication.isDebug) {
			LEVEL = VERBOSE | DEBUG | INFO | WARN | ERROR;
		}
	}

	public static void d(String tag, String msg) {
		if (permission(DEBUG)) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (permission(INFO)) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (permission(WARN)) android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (permission(ERROR)) android.util.Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (permission(VERBOSE)) android.util.Log.v(tag, msg);
	}

	public static void setLogSwitch(boolean push) {
		LOG_SWITCH = push;
	}

	private static boolean permission(int level) {
		// Each level is its own power of two, so the mask picks out one bit: WARN gives 8 & 31 = 8
		// and prints, but with LEVEL 0 nothing prints unless LOG_SWITCH is true.
		return ((level & LEVEL) > 0) || LOG_SWITCH;
	}
}
