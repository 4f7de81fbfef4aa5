package com.lanveria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginethailandqp.main.Game;

import java.util.TreeMap;

/**
 * Reports the device's RAM to Lua, in bytes, from ActivityManager.MemoryInfo. Both calls run on
 * the Lua thread and answer at once.
 */
public class MemoryUtil {

	private static ActivityManager.MemoryInfo readMemoryInfo() {
		ActivityManager am = (ActivityManager) Game.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info;
	}

	/**
	 * "getMemory" event: {"totalMemory", "availMemory"}.
	 */
	public static void getMemory() {
		ActivityManager.MemoryInfo info = readMemoryInfo();
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("totalMemory", info.totalMem);
		map.put("availMemory", info.availMem);
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetMemory, new JsonUtil(map).toString());
	}

	/**
	 * "getAvailMemory" event: {"availMemory"}.
	 */
	public static void getAvailMemoryForLua() {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("availMemory", readMemoryInfo().availMem);
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetAvailMemory, new JsonUtil(map).toString());
	}
}
