/*
 * Gathers device, package, SIM and network details for the game and hands them out in two ways.
 * LocalInfo and the onGet wrappers return them as JSON strings. The ForLua methods and the APK
 * helpers return nothing and write string or int entries into the shared TerminalInfoTable
 * dictionary instead. Several helpers reach the app through the static Game.mActivity or
 * GameActivity.mActivity, so that activity must be set before they run. Install time and APK
 * digest are also kept in private SharedPreferences files so later calls can reuse them.
 */
package com.lanveria.app.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MD5Util;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.SimUtil;
import com.lanveria.util.ToolKit;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.TreeMap;

import org.json.JSONObject;

public class GameSystemInfo {

	/**
	 * Table written by every Dict call below except setVersion, which uses its own Version_sync
	 * table; the DICT_KEY constants name its entries.
	 */
	private static final String DICT_NAME = "TerminalInfoTable";
	private static final String DICT_KEY_PHONE_MODEL = "phone_model";
	private static final String DICT_KEY_DEVICE_ID = "device_id";
	private static final String DICT_KEY_SDK_VERSION = "sdk_version";
	private static final String DICT_KEY_APP_VERSION_CODE = "app_version_code";
	private static final String DICT_KEY_APP_VERSION_NAME = "app_version_name";
	private static final String DICT_KEY_MANUFACTURER = "manufacturer";
	private static final String DICT_KEY_MAC = "mac";
	private static final String DICT_KEY_NETWORK_TYPE = "network_type";
	private static final String DICT_KEY_NETWORK_AVALIBLE = "network_avalible";
	/**
	 * Serves both as a dictionary key and as the SharedPreferences key under which
	 * setApkInstallTime stores milliseconds.
	 */
	private static final String DICT_KEY_APKINSTALLTIME = "apkInstallTime";
	/**
	 * Also the key in the apkInfo preferences that caches the last computed digest.
	 */
	private static final String DICT_KEY_APK_MD5 = "apk_md5";

	public static String LOG_TAG = "SystemInfo";
	public static int versionCode;
	public static String versionName = "";

	/**
	 * Copies Game's version fields, not this class's static versionCode and versionName, into the
	 * Version_sync table; the code becomes a string by concatenation.
	 */
	public void setVersion() {
		Dict.setString("Version_sync", "versionCode", Game.versionCode + "");
		Dict.setString("Version_sync", "versionName", Game.versionName);
	}

	/**
	 * Opens url in whichever activity handles ACTION_VIEW for it, as a new task, then finishes the
	 * game activity; the intent built here is never null, so a start is always attempted.
	 */
	public void updateVersion(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		safedkStartActivity(GameActivity.mActivity, intent);
		GameActivity.mActivity.finish();
	}

	@SuppressWarnings("unused")
	public static String onGetDeviceId(Activity act, boolean isHasReadPhoneState) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("deviceId", onGetDeviceId(act));
		return new JsonUtil(map).toString();
	}
	
	/**
	* @echo 获取mac地址
	* @param act
	*/
	@SuppressWarnings("unused")
	public static String onGetMachineId(Activity act) {
		// Stays empty when there is no WifiManager or connection info, but whatever getMacAddress
		// returns, null included, is passed through unchanged, unlike getLocalMacAddress.
		String mac_id = "";
	
		WifiManager wifiMgr = (WifiManager) Game.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (null != wifiMgr) 
		{
		    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		    if (wifiInfo != null)
		    {
		    	mac_id = wifiInfo.getMacAddress();
		    }
		}

		return mac_id;
	}
	
	/**
	 * Same wrapping as the deviceId variant, with the MAC under machineId.
	 */
	public static String onGetMachineId(Activity act, boolean isHasReadPhoneState) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("machineId", onGetMachineId(act));
		return new JsonUtil(map).toString();
	}

	@SuppressWarnings("unused")
	public static String onGetDeviceId(Activity act) {
		return "";
	}
	
	/**
	 * Builds one JSON string of app, device, SIM, network and channel data. Each string field is
	 * written as "" when its source returns null, and any exception during collection makes the
	 * method return "" rather than partial JSON.
	 */
	public static String LocalInfo(Activity act) {
		String info = "";
		try {
			String phoneModel = Build.MODEL;							// 设备型号
			String versionName = getVersionName(act);					// 游戏版本
			String uuid = ToolKit.getUUID(act);							// UUID
			/*************获取硬件信息*************/
			String deviceId = onGetDeviceId(act);						// 设备标识
			String machineId = onGetMachineId(act);
			String androidid = getAndroidId(act);
			String phone_num = SimUtil.getPhoneNumbers();				// 本机号码（手机卡号码）
			int phoneCard_type = SimUtil.getSimType();					// 手机卡类型（运营商类型）
			String imsi = SimUtil.getImsi();		// 返回唯一的用户ID;就是这张卡的编号
			String imei = SimUtil.getImei();		// 唯一的设备ID（国际移动设备身份码）：GSM手机的 IMEI 和 CDMA手机的 MEID
			String iccid = SimUtil.getIccid();						// SIM 的串号
			
			int networkType = NetworkUtil.getNetworkType(act);			// 当前网络状态
			String releaseVersion = Build.VERSION.RELEASE;				// 系统版本
			int sdkVersion = Build.VERSION.SDK_INT;						// sdk版本
			int versionCode = getVersionCode(act);						// 游戏版本号
			String[] channelData = getChannelData(act.getApplicationContext());	// 友盟统计用的回调数据
			if(null == channelData){
				channelData = new String[]{"", "", ""};
			}
			// Element 0 is read without a length check, the others with one: a meta-data value
			// "appid=7" yields {"7"}, so channel_id and channel_key become empty strings.
			String appId = channelData[0];	
			String channelId = channelData.length > 1 ? channelData[1] : "";
			String channelKey = channelData.length > 2 ? channelData[2] : "";

			// 没有设备编号时用mac地址代替
			if (TextUtils.isEmpty(deviceId)) {
				// machineId can be null from onGetMachineId, hence this guard.
				deviceId = machineId == null ? "" : machineId;
			}
			JSONObject json = new JSONObject();
			json.put("phoneModel", phoneModel == null ? "" : phoneModel);		// 手机的名字
			json.put("versionName", versionName == null ? "" : versionName);	// 应用的版本名字
			json.put("uuid", uuid == null ? "" : uuid);
			/*************读取硬件相关信息*************/
			// 1.这里的建议是存在 SharedPreferences 之类的地方，避免获取的不一致
			json.put("deviceId", deviceId);										// 设备编号，为空时是mac地址
			json.put("machineId", machineId == null ? "" : machineId);			// mac地址
			json.put("androidid", androidid == null ? "" : androidid);			// Android id
			json.put("phoneNum", phone_num == null ? "" : phone_num);			// 手机卡号（本机号码）
			json.put("phoneCardType", phoneCard_type);							// 运营商类型
			// 2.IMSI 国际移动用户识别码的简称(International Mobile Subscriber Identification Number)
			json.put("imsi", imsi == null ? "" : imsi);
			// 3.IMEI 国际移动设备身份码的简称(International Mobile Equipment Identity) 
			json.put("imei", imei == null ? "" : imei);
			// 4.SIM 的串号：ICCID：集成电路卡识别码（固化在手机SIM卡中）。
			json.put("iccid", iccid == null ? "" : iccid);
			/*************获取硬件信息*************/
			json.put("networkType", networkType);								// 网络类型
			json.put("releaseVersion", releaseVersion == null ? "" : releaseVersion);	// sdk版本详情，比如4.2.2
			json.put("sdkVersion", sdkVersion);									// sdk版本(int)
			json.put("versionCode", versionCode);								// 应用版本号(int)
			json.put("appid", appId == null ? "" : appId);
			json.put("channel_id", channelId);
			json.put("channel_key", channelKey);
			info = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return info;
	}

	// ---------LocalInfo--------

	// 获得版本名
	public static String getVersionName(Activity act) {
		// Returns "" only when the package lookup fails; otherwise pi.versionName is returned as
		// is, which LocalInfo still null-guards.
		String strVersion = "";
		PackageManager pm = act.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
			strVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return strVersion;
	}

	// 获得版本号
	public static int getVersionCode(Activity act) {
		// -1 marks a failed lookup so it can be told apart from a real version code;
		// initLocalInfoForLua would publish it as the string "-1".
		int iVersion = -1;
		PackageManager pm = act.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
			iVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "localInfo:" + e.toString());
		}
		return iVersion;
	}

	/**
	* @echo 获取AndroidId
	* @param ctx
	*/
	public static String getAndroidId(Context ctx) {
		// Nothing is cached; each call queries the secure settings through the context's content
		// resolver.
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * 从 UMENG_APPKEY 元数据中解析渠道数据（以";"分隔的 key=value，取各项的值）
	 */
	public static String[] getChannelData(Context act) {
		// Example: meta-data "appid=10;channel=gp;key=ab" splits on ";" and then "=", giving
		// {"10","gp","ab"}. An item without "=" gives "", and an item "k=v=w" keeps only "v". When
		// the bundle or the key is missing, or the lookup throws, the method ends with three empty
		// strings.
		String[] umKeyArr = null;
		try {
			String packageName = act.getPackageName();
			
			ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(null != appInfo.metaData){
				String umengKey = appInfo.metaData.getString("UMENG_APPKEY");
				if(!TextUtils.isEmpty(umengKey)){
					String[] keyArr = umengKey.split(";");
					umKeyArr = new String[keyArr.length];
					for (int i = 0; i < keyArr.length; i++) {
						String[] arr = keyArr[i].split("=");
						if(arr.length > 1){
							umKeyArr[i] = arr[1];
						}else{
							umKeyArr[i] = "";
						}
					}
					return umKeyArr;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(null == umKeyArr){
			umKeyArr = new String[]{"", "", ""};
		}
		return umKeyArr;
	}
	

	/**
	 * Overwrites any earlier value with the current time in milliseconds, and commits
	 * synchronously so a following getApkInstallTime sees it.
	 */
	public static void setApkInstallTime() {
		SharedPreferences settings = Game.mActivity.getSharedPreferences("apkInstallInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong(DICT_KEY_APKINSTALLTIME, System.currentTimeMillis());
		edit.commit();
	}

	/**
	 * 获得记录的app安装时间（单位为秒）
	 */
	public static void getApkInstallTime() {
		SharedPreferences settings = Game.mActivity.getSharedPreferences("apkInstallInfo", Context.MODE_PRIVATE);
		// Reads 0 if setApkInstallTime never ran; the integer division turns milliseconds into
		// seconds, e.g. 1700 becomes 1, and the result reaches callers only through the
		// dictionary.
		long apkTime = settings.getLong(DICT_KEY_APKINSTALLTIME, 0);
		apkTime /= 1000;
		Dict.setString(DICT_NAME, DICT_KEY_APKINSTALLTIME, String.valueOf(apkTime));
	}

	/**
	 * Publishes the MD5 of the installed APK to the dictionary. The file is hashed only when the
	 * apkInfo preferences hold no digest or were written for another version name or code;
	 * otherwise the cached digest is reused.
	 */
	public static void getApkMd5() {
		Log.v("getApkMd5", "start = " + System.currentTimeMillis());

		SharedPreferences settings = Game.mActivity.getSharedPreferences("apkInfo", Context.MODE_PRIVATE);
		String apkVersionName = settings.getString("last_apk_ver_name", "0.0");
		int apkVersionCode = settings.getInt("last_apk_ver_code", 0);
		String apkMd5 = settings.getString(DICT_KEY_APK_MD5, "");

		String curApkVersionName = getVersionName(Game.mActivity);
		int curApkVersionCode = getVersionCode(Game.mActivity);

		Log.i("getApkMd5", "lastVersionName = " + apkVersionName + " lastVersionCode =  " + apkVersionCode);
		Log.i("getApkMd5", "curVersionName = " + curApkVersionName + " curVersionCode =  " + curApkVersionCode + " md5 = " + apkMd5);

		// Any mismatch forces a rehash: cached 1.2/12 against current 1.3/13 recomputes, and on a
		// first run the empty default digest alone does. If hashing throws, "" is both published
		// and cached, so the next call hashes again.
		if (apkMd5 == null || "".equals(apkMd5) || !curApkVersionName.equals(apkVersionName) || curApkVersionCode != apkVersionCode) {
			// getPackageResourcePath gives the path of the installed APK file, which is what gets
			// hashed.
			String apkFileString = Game.mActivity.getApplicationContext().getPackageResourcePath();
			File apkFile = new File(apkFileString);

			String md5 = "";
			try {
				md5 = MD5Util.getFileMD5String(apkFile);
			} catch (Exception e) {
				Log.i("devlog", "getApkMd5 exception !!!");
			}

			Dict.setString(DICT_NAME, DICT_KEY_APK_MD5, md5);

			// The current version pair is stored together with the digest so the comparison above
			// matches on the next call.
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("last_apk_ver_name", curApkVersionName);
			edit.putInt("last_apk_ver_code", curApkVersionCode);
			edit.putString(DICT_KEY_APK_MD5, md5);
			edit.commit();

			Log.v("getApkMd5", "end = " + System.currentTimeMillis() + "   md5 = " + md5);
		} else {
			Dict.setString(DICT_NAME, DICT_KEY_APK_MD5, apkMd5);
		}
	}

	/**
	 * 获得手机基本信息,存dict 给Lua层用
	 */
	public static void initLocalInfoForLua(Activity activity) {
		// Every entry is written as a string, the version code included; Build.VERSION.SDK is the
		// string form of the API level.
		Dict.setString(DICT_NAME, DICT_KEY_PHONE_MODEL, android.os.Build.MODEL);

		String deviceId = onGetDeviceId(activity);
		Dict.setString(DICT_NAME, DICT_KEY_DEVICE_ID, deviceId);
		Dict.setString(DICT_NAME, DICT_KEY_SDK_VERSION, android.os.Build.VERSION.SDK);

		Dict.setString(DICT_NAME, DICT_KEY_APP_VERSION_NAME, getVersionName(activity));
		Dict.setString(DICT_NAME, DICT_KEY_APP_VERSION_CODE, getVersionCode(activity) + "");
		Dict.setString(DICT_NAME, DICT_KEY_MANUFACTURER, android.os.Build.MANUFACTURER);
	}

	/**
	 * MAC地址,Lua层用
	 */
	public static void getLocalMacAddressForLua(Activity activity) {
		// Stores "" rather than null when no address is available, because getLocalMacAddress maps
		// a missing value to "".
		String mac = getLocalMacAddress(activity);
		Dict.setString(DICT_NAME, DICT_KEY_MAC, mac);
	}

	/**
	 * 获得网络状态
	 */
	public static void getNetWorkTypeForLua(Activity activity) {
		int networkType = NetworkUtil.getNetworkType(activity);
		// The integer network type from NetworkUtil is stored as its decimal string.
		Dict.setString(DICT_NAME, DICT_KEY_NETWORK_TYPE, networkType + "");
	}

	/**
	 * 网络是否可用
	 */
	public static void isNetWorkAvalible(Activity activity) {
		boolean activeNetworkAvalible = APNUtil.isActiveNetworkAvailable(activity);
		boolean networkAvalible = APNUtil.isNetworkAvailable(activity);
		// Stores 1 only when both checks pass, and as an int, while every other entry in this
		// table is a string.
		Dict.setInt(DICT_NAME, DICT_KEY_NETWORK_AVALIBLE, activeNetworkAvalible && networkAvalible ? 1 : 0);
	}

	/**
	 * 获取本机MAC地址
	 */
	public static String getLocalMacAddress(Activity activity) {
		// Uses the activity passed in and returns "" when the WifiManager, the connection info or
		// the address is missing, so callers never get null.
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (null != wifiManager) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (null != wifiInfo) {
				String macAddress = wifiInfo.getMacAddress();
				return macAddress != null ? macAddress : "";// 空字符
			}
		}

		return "";
	}

	// 记录调用后启动 Activity，intent 为空时不启动
	public static void safedkStartActivity(GameActivity activity, Intent intent) {
		// The log line comes before the null check, so every call is logged, including ones that
		// start nothing.
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
	
}
