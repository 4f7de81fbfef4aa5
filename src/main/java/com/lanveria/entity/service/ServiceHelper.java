/*
 * Relays customer-service results to the game by packing them into a JSON string and handing that
 * to the game handler. The enter method parses a JSON request and reads its user and device fields
 * as strings.
 */
package com.lanveria.entity.service;

import android.os.Message;
import android.util.Log;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginethailandqp.main.Game;

import java.util.TreeMap;

import org.json.JSONObject;

public class ServiceHelper {

	private static ServiceHelper instance;

	public static ServiceHelper getInstance() {
		if (instance == null) {
			// The synchronized initInstance checks again, so concurrent first callers still create
			// only one instance.
			initInstance();
		}
		return instance;
	}

	private static synchronized void initInstance() {
		if (instance == null) {
			instance = new ServiceHelper();
		}
	}

	public void init() {

	}

	public void onService(boolean isSuccess, String data) {
		Log.v("ServiceHelper", "onService = " + isSuccess + " data = " + data);
		Message m;
		try {
			m = Message.obtain();
			m.what = HandlerManager.HANDLER_CUSTOMER_SERVICE_CALLBACK;
			TreeMap<String, Object> map = new TreeMap<String, Object>();
			// The success flag is stored as 1 or 0, and data is added only when it is not null.
			// For example, onService(false, null) yields JSON holding only isSuccess set to 0.
			map.put("isSuccess", isSuccess ? 1 : 0);
			if (null != data) {
				map.put("data", data.toString());
			}
			m.obj = new JSONObject(map).toString();
			// handleMessage is called directly rather than posted, so the handler runs at once on
			// the caller's thread.
			Game.getGameHandler().handleMessage(m);
		} catch (Exception e) {

		}
	}

	public void enter(String json) {
		try {
			JSONObject param = new JSONObject(json);
			JSONObject serverUserinfo = new JSONObject();
			// The casts require string values; a number or boolean field throws
			// ClassCastException, which the catch prints.
			String gameId = (String) param.opt("gameId");
			String siteId = (String) param.opt("siteId");
			String stationId = (String) param.opt("stationId");
			String nickName = (String) param.opt("nickName");
			String accountType = (String) param.opt("accountType");
			String client = (String) param.opt("client");
			String role = (String) param.opt("role");
			String vipLevel = (String) param.opt("vipLevel");
			String avatarUri = (String) param.opt("avatarUri");
			String gameName = (String) param.opt("gameName");
			String gameVersion = (String) param.opt("gameVersion");
			String userID = (String) param.opt("userID");
			String deviceType = (String) param.opt("deviceType");
			String deviceDetail = (String) param.opt("deviceDetail");
			String connectivity = (String) param.opt("connectivity");
			String ip = (String) param.opt("ip");
			String mac = (String) param.opt("mac");
			String browser = (String) param.opt("browser");
			String screen = (String) param.opt("screen");
			String OSVersion = (String) param.opt("OSVersion");
			String jailbreak = (String) param.opt("jailbreak");
			String operator = (String) param.opt("operator");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
