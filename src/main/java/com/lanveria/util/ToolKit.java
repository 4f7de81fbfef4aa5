/*
 * Passes device and network queries to Lua and derives a persistent device identifier. The network
 * getters ask APNUtil and push a JSON flag straight to Lua through luaCallEvent. getUUID keeps one
 * UUID in both SharedPreferences and a properties file on external storage and reconciles the two,
 * so the id can survive the loss of either store. The remaining methods read Wi-Fi and mobile-data
 * state and open the wireless settings screen.
 */
package com.lanveria.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class ToolKit {

	private Context ctx;

	public ToolKit(Context ctx) {
		this.ctx = ctx;
	}

	public static void GetNetworkAvailability() {
		boolean res = APNUtil.isNetworkAvailable(Game.mActivity);
		// The flag is inverted: 0 means a network is available, 1 means none is.
		String event = res ? "{\"isNetwork\":0}" : "{\"isNetwork\":1}";
		HandlerManager.getHandlerManager().luaCallEvent("GetNetworkAvailability", event);
	}

	public static void GetNetworkActivity() {
		boolean res = APNUtil.isActiveNetworkAvailable(Game.mActivity);
		// Same encoding: 0 when the active network is available, 1 otherwise.
		String event = res ? "{\"isActiveNetwork\":0}" : "{\"isActiveNetwork\":1}";
		HandlerManager.getHandlerManager().luaCallEvent("GetNetworkActivity", event);
	}

	public static void setNetworkMethod() {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// Opens the system wireless settings screen through safedkStartActivity.
		safedkStartActivity(Game.mActivity, intent);
	}

	public static String getMachineId() {
		String deviceId = null;
		WifiManager wifiManager = (WifiManager) Game.mActivity.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				deviceId = wifiInfo.getMacAddress();
			}
		}
		// From Android 6 every device reads the same MAC, 02:00:00:00:00:00, so the Android id
		// stands for the device there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			deviceId = GameSystemInfo.getAndroidId(Game.mActivity);
		}
		// Never null; "" when there is no Wi-Fi manager or connection info (or no Android id).
		return deviceId == null ? "" : deviceId;
	}

	public static String getUUID(Context context) {
		String uuid = null;

		// 第一次尝试从SharedPreferences里面获取uuid
		SharedPreferences sharePref = context.getSharedPreferences("uuid_file",
				Context.MODE_PRIVATE);
		if (sharePref != null) {
			uuid = sharePref.getString("uuid", null);
		}

		Properties p = null;
		File f = null;
		// Above P this directory lies inside the app's own external files directory; at P and
		// below it is under the shared storage root.
		String path = SDCardUtil.getExternalStorageRootDirectory() + File.separator + ".lanveria"
				+ File.separator + "scqp" + File.separator;
		if (SDCardUtil.isSDCardAvailable()) {
			SDCardUtil.createDirectoryIfNotExist(path);
			try {
				f = SDCardUtil.createFileIfNotExist(path + "uuid_file.key");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// p stays null when storage is unavailable, the key file could not be created, or loading
		// fails; only the preference value is used then.
		if (SDCardUtil.isSDCardAvailable() && f != null) {
			FileInputStream fis = null;
			p = new Properties();
			try {
				fis = new FileInputStream(f);
				p.load(fis);
			} catch (IOException e) {
				e.printStackTrace();
				p = null;
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (p != null) {
			String fileUuid = p.getProperty("uuid");

			// Preferences take priority. An id found only in the file is copied into preferences,
			// and an id in preferences overwrites a missing or different file value. Example:
			// prefs "A" and file "B" give "A", and the file is rewritten to A.
			if (TextUtils.isEmpty(uuid)) {
				if (!TextUtils.isEmpty(fileUuid)) {
					uuid = fileUuid;
					// 从SDCARD读取到uuid，优先将uuid存储在SharedPreferences中
					sharePref.edit().putString("uuid", uuid).commit();
				}
			} else {
				if (TextUtils.isEmpty(fileUuid) || !uuid.equals(fileUuid)) {
					// 将本机的uuid写入SDCARD中
					p.setProperty("uuid", uuid);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(f);
						p.store(fos, null);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Neither store had an id, so a random UUID is created and saved to preferences and, when
		// available, to the file, and later calls return the same value.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			sharePref.edit().putString("uuid", uuid).commit();

			if (SDCardUtil.isSDCardAvailable() && f != null) {
				p = new Properties();
				p.setProperty("uuid", uuid);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					p.store(fos, null);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return uuid;
	}
	
	/**
	 * 判断GPRS是否打开
	 * 
	 * @return
	 */

	public static boolean getGprsState(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx	
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		Class<?> conMgrClass = conMan.getClass(); // 得到ConnectivityManager类
	
		Boolean ischeck = false;
		try {
			// 通过反射调用getMobileDataEnabled
			ischeck = (Boolean)conMgrClass.getMethod("getMobileDataEnabled",(Class[])null).invoke(conMan,(Object[])null);
	
		} catch (Exception e) {
			ischeck = false;
			e.printStackTrace();
		}
		return ischeck;
	}

	public static boolean getWifiState(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		// Reports whether the Wi-Fi radio is switched on, not whether it is connected to a
		// network.
		return wifiManager.isWifiEnabled();

	}

	public static void safedkStartActivity(GameActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored; otherwise it is started on the given GameActivity after the
		// log line.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

}
