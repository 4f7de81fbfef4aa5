/*
 * Keeps the push client ID in two places. A single current ID lives in a static field guarded by a
 * lock and can be saved to SharedPreferences and restored with loadLastClientId. A per-push-name
 * map is filled whenever an ID is sent to Lua. Delivery to Lua runs on the Lua thread as a JSON
 * event, and getCurrentGetuiClientIdForLua replays every recorded pair.
 */
package com.lanveria.entity.godsdk.getui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeTuiHelper {

	/**
	 * Lowercased with the default locale, this string is both the SharedPreferences file name and
	 * the lock object for currentClientID.
	 */
	private static final String PREFERENCE_NAME = "GeTuiHelper"
			.toLowerCase(Locale.getDefault());
	private static final String KEY_CLIENT_ID = "last_client_id";

	private static String currentClientID = null;
	/**
	 * Holds the latest client ID for each push name and is written only inside the Lua-thread task
	 * below.
	 */
	private static Map<String,String>clientIdMap=new HashMap<String, String>();

	public static void setCurrentClientId(String clientId) {
		synchronized (PREFERENCE_NAME) {
			// A null or empty ID is ignored, so a blank value never replaces a stored one.
			if (TextUtils.isEmpty(clientId))
				return;
			currentClientID = clientId;
		}
	}

	public static String getCurrentClientId() {
		synchronized (PREFERENCE_NAME) {
			return currentClientID;
		}
	}

	public static void loadLastClientId(Context context) {
		String lastClientId = context.getSharedPreferences(PREFERENCE_NAME, 0)
				.getString(KEY_CLIENT_ID, "");
		// A missing key yields the default, which this check treats as empty, so currentClientID
		// stays unchanged.
		if (TextUtils.isEmpty(lastClientId))
			return;
		setCurrentClientId(lastClientId);
	}

	public static void saveLastClientId(Context context, String clientId) {
		if (TextUtils.isEmpty(clientId))
			return;
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, 0)
					.edit();
			editor.putString(KEY_CLIENT_ID, clientId);
			// commit writes synchronously; any exception is caught and ignored, so callers get no
			// sign that saving failed.
			editor.commit();
		} catch (Exception e) {

		}
	}	

	public static  void  getGetuiClientIdForLua(final String pushName, final String clientId){
		GodSDK.getInstance().getDebugger().i("----->godsdkHelper pushName:" + pushName +"clientId "+clientId);
		Log.v("tester33","nimei");
		// Returns only when both values are empty; one empty value still goes to Lua.
		if (TextUtils.isEmpty(clientId) && TextUtils.isEmpty(pushName)) {
			GodSDK.getInstance().getDebugger().i("----->luan_pao");
			return;
		}
		try {
			Game.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					Map<String,String> map = new HashMap<String,String>();
					map.put("pushName",pushName);
					map.put("clientId", clientId);
					// A repeated push name replaces its earlier ID, so a replay sends one pair per
					// name.
					clientIdMap.put(pushName,clientId);
					// For pushName "p" and clientId "c1", the event carries the JSON of a map with
					// exactly those two entries.
					String jsonStr = new JsonUtil(map).toString();
					HandlerManager.getHandlerManager().luaCallEvent(
							"getGetuiClientIdForLua",
							jsonStr);
					GodSDK.getInstance().getDebugger().i("----->godsdkHelper getGetuiClientIdForLua");
				}
			});
		} catch (Exception e) {

		}
	}
	/**
	 * Each pair posts its own Lua-thread task, so an empty map sends nothing.
	 */
	public   static  void  getCurrentGetuiClientIdForLua(){
		for (Map.Entry<String, String> entry:
		clientIdMap.entrySet()) {
			getGetuiClientIdForLua(entry.getKey(),entry.getValue());
		}
	}
}
