/*
 * Static wrappers that pass key–value reads and writes, and Lua calls, straight to GhostLib and
 * return its results unchanged.
 */
package com.lanveria.engine.made;

public class Sys {
	static public int setInt(String key, int value) {
		return GhostLib.sysSetInt(key, value);		
	}
	static public int setDouble(String key, double value) {
		return GhostLib.sysSetDouble(key, value);				
	}
	static public int setString(String key, String value) {
		return GhostLib.sysSetString(key, value);		
	}
	static public int getInt(String key, int default_value) {
		return GhostLib.sysGetInt(key, default_value);				
	}
	static public double getDouble(String key, double default_value) {
		return GhostLib.sysGetDouble(key, default_value);				
	}
	static public String getString(String key) {
		return GhostLib.sysGetString(key);						
	}
	static public int callLua(String key) {
		// 确保在游戏线程执行
		if (!AppActivity.checkThread()) return -1;
		return GhostLib.callLua(key);
	}
}
