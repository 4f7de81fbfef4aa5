package com.lanveria.engine.made;

/**
 * Named tables of values shared with Lua. Callable from any thread; a missing key reads as the
 * default (getInt) or null (getString), and a null string removes the key.
 */
public class Dict {
	public static int getInt(String dict, String key, int default_value) {
		return GhostLib.dictGetInt(dict, key, default_value);
	}

	public static String getString(String dict, String key) {
		return GhostLib.dictGetString(dict, key);
	}

	public static void setInt(String dict, String key, int value) {
		GhostLib.dictSetInt(dict, key, value);
	}

	public static void setString(String dict, String key, String value) {
		GhostLib.dictSetString(dict, key, value);
	}
}
