package com.lanveria.engine.made;

/**
 * The JNI face of the engine library (renderer and Lua VM). The library is loaded when this class
 * is first used, so the first Dict or Sys access loads it.
 */
public class GhostLib {
	static {
		System.loadLibrary("ghost");
	}

	// Dict: tables shared with Lua, dict name and key
	public static native int dictSetInt(String dict, String key, int value);
	public static native int dictSetString(String dict, String key, String value);
	public static native int dictGetInt(String dict, String key, int default_value);
	public static native String dictGetString(String dict, String key);

	// Sys: engine settings keyed by name
	public static native int sysSetInt(String key, int value);
	public static native int sysSetDouble(String key, double value);
	public static native int sysSetString(String key, String value);
	public static native int sysGetInt(String key, int default_value);
	public static native double sysGetDouble(String key, double default_value);
	public static native String sysGetString(String key);

	// Lua calls; only on the Lua thread
	public static native int callLua(String func);
	public static native void retainLuaId(int id);
	public static native void releaseLuaId(int id);
	public static native void callLuaIdWithArgs(int id, String args);

	public static native void setOrientation(int orientation);

	// Engine life cycle, on the Lua (GL) thread
	public static native void startLua();
	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height);
	public static native void onDrawFrame();
}
