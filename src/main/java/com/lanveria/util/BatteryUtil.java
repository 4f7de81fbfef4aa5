/*
 * Reports the battery charge to a named Lua event as JSON. getBatteryLevel records the event name
 * and registers a fresh ACTION_BATTERY_CHANGED receiver. Because that broadcast is sticky, the
 * current state arrives right after registration, and every later change is reported again while
 * the receiver stays registered. getBatteryInfo converts each intent and posts the result to the
 * Lua thread.
 */
package com.lanveria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;

import java.util.TreeMap;

public class BatteryUtil {

	private static BroadcastReceiver batteryLevelReceiver;
	/**
	 * Shared by every posted runnable and read only when it runs, so a later getBatteryLevel call
	 * sends pending and future reports to the new name.
	 */
	private static String strDicName = null;
	private static int level = 0;

	public static void getBatteryLevel(String dicName) {
		strDicName = dicName;
		register();

	}

	private static void getBatteryInfo(Intent intent) {
		final float rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Only the charging status counts, so a full battery on the charger reports isCharging 0.
		final boolean onBatteryNow = status == BatteryManager.BATTERY_STATUS_CHARGING;
		float f = 0;
		boolean success = false; // 是否取得了电量
		// Missing extras default to -1 and a zero scale would divide by zero, so both are checked
		// before dividing; a level of 45 with a scale of 100 gives 0.45.
		if (rawlevel >= 0 && scale > 0) {
			f = rawlevel / scale;
			success = true;
		}
		if (success) {
			final float level = f;
			Game.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("batteryLevel", level);// 剩余电量
					map.put("isCharging", onBatteryNow? 1 : 0);// 充电状态
					String ret = new JsonUtil(map).toString();

					Log.i("Battery", "剩余电量信息为-----rawlevel" + "-" + rawlevel + "---scale---" + scale + "---ret---" + ret + "strDicName:" + strDicName);
					HandlerManager.getHandlerManager().luaCallEvent(strDicName, ret);

				}
			});

		} else {
			Game.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					Log.i("Battery", "获取电量失败.");
					// A null payload tells the Lua side that no level could be read.
					HandlerManager.getHandlerManager().luaCallEvent(strDicName, null);
				}
			});

		}
	}

	private static void register() {
		// Dropping the previous receiver first keeps only one registered, so repeated requests do
		// not produce duplicate events.
		unregister();
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					getBatteryInfo(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		GameActivity.mActivity.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	private static void unregister() {
		if (batteryLevelReceiver != null) {
			GameActivity.mActivity.unregisterReceiver(batteryLevelReceiver);
			// Clearing the field makes a second unregister do nothing instead of unregistering the
			// same receiver twice.
			batteryLevelReceiver = null;
		}
	}
}
