/*
 * Bridges the Java side and the Lua scripts through numeric message codes and named events.
 * handler takes a message code and either runs a device or system task itself or passes the code
 * and its data to the listeners registered in mEventMap. Results go back through luaCallEvent. It
 * writes the call name, a CallResult flag and a payload into Dict, then triggers one shared Lua
 * entry point. getParam reads arguments from the same Dict under the call name plus _parm. A
 * second listener table keyed by strings is dispatched by handle, and getHandlerManager hands out
 * one lazily created shared instance whose listeners stay registered until removed.
 */
package com.lanveria.app.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.entity.statistics.UploadDumpFile;
import com.lanveria.entity.statistics.UploadLogFile;
import com.lanveria.extension.Contacts;
import com.lanveria.util.BatteryUtil;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.ThreadUtil;
import com.lanveria.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * 处理跟lua交互事情
 *
 */
public class HandlerManager {
	public static final int HANDMACHINE = 100;

	/**
	 * Message codes passed as what to handler; a code with its own case runs there, and any other
	 * code is looked up in mEventMap, so values must stay distinct across all these groups.
	 */
	public static final int VERSION = 510;
	public static final int UPDATEVERSION = 511;
	public static final int GET_NETWORK_AVAILABILITY = 512;
	public static final int GET_NETWORK_ACTIVITY = 513;
	public static final int HANDLER_SET_NEWWORK = 514;
	public static final int HANDLER_SHOW_LOADING_SCENE = 515;
	public static final int HANDLER_CLOSE_LOADING_SCENE = 516;
	public static final int HANDLER_CLOSE_BACKGROUNDDIALOG = 517;
	public static final int SYS_DEVICE_ID = 518;
	public static final int SYS_MACHINE_ID = 519;
	public static final int SYS_PHONE_INFO = 522;
	public static final int SYS_BATTERY_INFO = 523;
	public static final int SYS_MEMORY_INFO = 524;
	public static final int HANDLER_GET_CONTACTS = 1227;
	public static final int HANDLER_OPEN_WEBPAGE = 1228;
	
	
	public static final int SETMUSIC = 610;
	public static final int SETSOUND = 611;
	public static final int HANDLER_PRELOAD_SOUND = 1010;
	public static final int HANDLER_SHOW_START_DIALOG = 910;
	public static final int HANDLER_SAVE_HEAD = 813;
	public static final int HANDLER_SAVE_QUESTION = 814;

	
	public static final int HANDLER_MOBILE_PAY  = 710;
	public static final int HANDLER_HUAJIAN_PAY = 711;
	public static final int HANDLER_WO_PAY      = 712;
	public static final int HANDLER_TELECOM_PAY = 713;
	public static final int HANDLER_ALIX_PAY    = 714;
	public static final int HANDLER_UNION_PAY   = 715;
	public static final int HANDLER_YIBAO_PAY   = 716;
	public static final int HANDLER_QIAN_CHI_PAY = 717;
	public static final int HANDLER_HUA_FU_BAO_PAY = 718;
	public static final int HANDLER_MMBILLING_PAY = 719;
	public static final int HANDLER_Start_TongYiPay= 720;
	public static final int HANDLER_INSTALL_NWE_APK = 1240;
	public static final int HANDLER_SHOW_LOADING_DIALOG = 1241;
	public static final int HANDLER_CLOSE_LOADING_DIALOG = 1242;
	public static final int HANDLER_SHOW_TOAST = 1243;
	public static final int HANDLER_GET_LOCATION = 1244;
	public static final int HANDLER_GET_SIGNALSTRENGTH = 1245;
	public static final int HANDLER_CHOOSE_IMAGE = 1246;
	public static final int HANDLER_UPLOAD_FEEDBACK_IMAGE = 1247;
	public static final int HANDLER_UPLOAD_LOG_FILE = 1248;
	public static final int HANDLER_HIDE_EMBED_WEBVIEW = 1261;
	public static final int HANDLER_SHOW_EMBED_WEBVIEW = 1262;
	public static final int HANDLER_VIDEO_RESULT = 1263;
	public static final int HANDER_IMSDK_RESULT = 1264;
	/**
	 * Event names shared with Lua; luaCallEvent uses such a name as the Dict name and as the
	 * prefix of its _result key, so a changed value must change on the Lua side too.
	 */
	public static final String kImSdkResultCallBack = "kImSdkResultCallBack";
	public static final String kGetSignalStrength = "getSignalStrength";
	public static final String kImageName = "ImageName";
	public static final String kImageUrl = "ImageUrl";
	public static final String kUploadFeedbackImage = "uploadFeedbackImage";
	public static final String kChooseImage = "chooseImage";
	public static final String kGetNetworkAvailability = "GetNetworkAvailability";
	public static final String kGetNetworkActivity = "GetNetworkActivity";
	public static final String kSetNetwork = "setNetwork";
	public static final String kShowLoadingScene = "ShowLoadingScene";
	public static final String kHideLoadingScene = "HideLoadingScene";
	public static final String kShowLoadingDialog = "ShowLoadingDialog";
	public static final String kHideLoadingDialog = "HideLoadingDialog";
	public static final String kPreloadSound = "preloadSound";
	public static final String kVersion_sync = "Version_sync";
	public static final String kSplashScreenFinish = "splashScreenFinish";
	public static final String kGetBatteryLevel = "updateBatteryInfo";
	public static final String kGetMemory = "getMemory";
	public static final String kGetAvailMemory = "getAvailMemory";
	public static final String kNewWebView = "NewWebView";
	public static final String kDelWebView = "DelWebView";
	public static final String kShowEmbedWebView = "ShowEmbedWebView";
	public static final String kHideEmbedWebView = "HideEmbedWebView";
	public static final String kShowVibrate = "showVibrate";
	public static final String kDownloadImage = "DownloadImage";
	public static final String kSaveHeadImageName = "SaveHeadImageName";
	
	public static final String kGoBackWebViewUrl = "GoBackWebViewUrl";
	public static final String kSetWebViewUrl = "SetWebViewUrl";
	public static final String kOpenWebPage = "openWebPage";
	public static final String kVideoResultCallback = "videoResultCallback";

	
	public static final String kIapPayInfo = "IAPPayInfo";
	public static final String kStartTongYiPay = "startTongYiPay";
	/**
	 * Key that holds 0 for success and 1 for failure inside the Dict named after each call.
	 */
	public static final String kCallResult = "CallResult";
	public static final int HANDLER_OPEN_FEEDBACK = 1200;
	public static final int HANDLER_UPDATE_FEEDBACK = 1201;
	public static final int HANDLER_CHANGE_BRIGHTNESS = 1202;
	public static final int HANDLER_NEW_WEBVIEW = 1203;
	public static final int HANDLER_SET_WEBVIEWURL = 1204;
	public static final int HANDLER_GOBACK_WEBVIEW = 1205;
	public static final int HANDLER_DEL_WEBVIEW = 1206;

	public static final String kUpdateAPK = "updateAPK";
	
	public static final int HANDLER_UPDATE_APK = 1207;
	public static final int HANDLER_INSTALL_APK = 1208;
	public static final String kShareResultCallBack = "getShareResultCallback";
	public static final int HANDLER_SHARE_RESULT = 1209;
	public static final int HANDER_OPEN_SHARE_APP_RESULT = 1210;
	public static final int HANDLER_UMENG_ANALYTICS = 1211;
	public static final int HANDLER_SHOW_TERMS_OF_SERVICE = 1212;
	
	public static final String kupdateVersion = "updateVersion";
	public static final String kversionCode = "versionCode";
	public static final String kversionName = "versionName";
	public static final String kGetApkInfo = "getUninstallApkInfo";
	public static final String kGetAppInfo = "getInstalledAppInfo";
	public static final String kWeiChatShare = "openWeiChatShare";
	public static final String kOpenShareAppCallBack = "openShareAppCallBack";
	public static final String kWhatAppShare = "whatappShare";
	public static final String kAutoDial = "autoDial";
	
	public static final String kAutoSelectDial = "autoSelectDial";
	public static final String kChangeScreenOrientation = "changeScreenOrientation";
	public static final String kChangeScreenOrientationCallBack = "changeScreenOrientationCallBack";
	public static final String kOpenNetSettings = "openNetSettings";
	
	/**
	 * Suffixes that turn a call name into Dict keys: getParam reads name_parm and luaCallEvent
	 * writes name_result, for example sendFeedback_parm and sendFeedback_result in the Dict
	 * sendFeedback.
	 */
	public static final String kparmPostfix = "_parm";
	public static final String kResultPostfix = "_result";

	public static final int HANDLER_DOWNLOAD_FILE = 1218;
	public static final int HANDLER_DOWNLOAD_XML = 1219;
	public static final int HANDLER_DOWNLOAD_ZIP = 1220;
	public static final int HANDLER_UPDATE_FEEDBACK_INFO = 1223;
	public static final int HANDLER_UPLOAD_DUMP_FILE = 1224;
    public static final int HANDLER_CLOSE_SECRECY = 1116;
	public static final String kSendFeedback = "sendFeedback";
	public static final String kReSendFeedback = "reSendFeedback";
	public static final String kSendGeoLocation = "sendGeoLocation";
	public static final String kShowToast = "ShowToast";

	public static final int HANDLER_SHOW_LOAD_FILE_DIALOG = 1221;
	public static final int HANDLER_CLOSE_LOAD_FILE_DIALOG = 1222;
	public static final int HANDLER_SEND_FEEDBACK_RESULT = 1213;
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKET = 1215;
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT = 1216;
	public static final int HANDLER_GET_FEEDBACK_RESULT = 1214;

	public static final int HANDLER_UMENG_ERROR = 1217;


	public static final int HANDLER_APP_ACTIVITYRESULT = 1225;

	public static final int HANDLER_HIDE_WEBVIEW = 2000;
	public static final int HANDLER_WEBVIEW_IMAGE_RESULT = 2007;
	public static final int HANDLER_OPEN_SECRECY = 1115;
	public static final int HANDLER_DEVICE_SHAKE = 1112;
	public static final int HANDLER_VIBRATE_CANCLE = 1113;
    public static final int HANDLER_OPEN_HELP = 1117;
    public static final int HANDLER_SEND_FEEDBACK = 1118;
    public static final int HANDLER_RESEND_FEEDBACK = 1119;
	
	/**
	 * Name handed to GameActivity.call_lua for every result, so all results enter Lua through one
	 * function and are told apart by the call name stored under kcallEvent.
	 */
	public static final String kLuacallEvent = "event_call";

	/**
	 * Serves as both the Dict name and the key for the name of the call being answered; each
	 * luaCallEvent overwrites it.
	 */
	public static final String kcallEvent = "LuaEventCall";
	public static final String IAPResponseRecord = "IAPResponseRecord";
	public static final String IAPResponseInfo = "IAPResponseInfo";
	
	public static String kUploadHeadImage = "UploadHeadImage";
	public static final String kDownloadHead = "DownloadHeadImage";
	public static String kUploadQuestionImage = "UploadQuestionImage";
	public static final String kSaveImageToPhotoAlbumCallBack = "saveImageToPhotoAlbumCallBack";
	
	public static final String kCustomerServiceCallBack = "onCustomerServiceCallBack";
	public static final String kClientAdCallBack = "clientAdCallBack";

	public static final String CALLBACK_SCAN_QR = "onScanQRCallBack";
	public static final String CALLBACK_CREATE_QR = "onCreateQRCallBack";

	
	public static final int HANDLER_SIGNIN_SIGNED = 1281;
	public static final int HANDLER_SIGNIN_UNSIGN = 1280;
	public static final int HANDLER_CUSTOMER_SERVICE_CALLBACK = 1279;
	public static final int HANDLER_SAVEIMAGE_TO_PHOTOALBUM = 1278;
	public static final int HANDLER_BANKRUPT_PUSH_MESSAGE = 1282;
	public static final int HANDLER_WHATAPP_SHARE = 1283;
	public static final int HANDLER_INS_SHARE = 1284;
	public static final int HANDLER_LINE_SHARE = 1285;
	public static final int HANDLER_LINE_SHARE_TEXT = 1286;
	public static final int HANDLER_SEND_GEOLOCATION = 1287;
	public static final int HANDLER_OPEN_COMMUNITY = 1288;
	public static final int HANDLER_CLIENTAD_CALLBACK = 1289;
	public static final int HANDLER_INIT_AD = 1290;
	public static final int HANDLER_DO_REVIEW = 1291;
	public static final int HANDLER_INIT_GAMIFY = 1292;
	public static final int HANDLER_CHANGE_SCREEN_ORIENTATION = 1275;
	public static final int HANDLER_OPEN_NET_SETTINGS = 1274;
	public static final int HANDLER_SCAN_QR_RESULT = 1271;
	public static final int START_SCAN_QR = 1269;
	public static final int HANDLER_CREATE_QR_RESULT = 1270;
	public static final int HANDLER_AUTO_SELECT_DIAL = 1272;
	public static final int HANDLER_AUTO_DIAL = 1226;

	// Activity 请求码
	public static final int AR_TAKE_PHOTO_REQUEST_CODE = 4097;
	/**
	 * Request codes must stay distinct from one another, because an activity result is matched
	 * back to its request by this number alone.
	 */
	public static final int AR_PICK_GALLERY_REQUEST_CODE = 4098;
	public static final int AR_CROP_PHOTO_REQUEST_CODE = 4099;
	public static final int AR_OPEN_QQ_REQUEST_CODE = 4100;
	public static final int AR_OPEN_WEIXIN_REQUEST_CODE = 4101;
	public static final int AR_SCAN_QR_REQUEST_CODE = 4102;
	public static final int AR_LINE_LOGIN_REQUEST_CODE = 4103;
	public static final int AR_DEVICE_PLUGIN_CONSTANT = 39321;

	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares one pair of listener maps.
	 */
	public static HandlerManager getHandlerManager() {
		if (handlerMachine == null) {
			handlerMachine = new HandlerManager();
		}
		return handlerMachine;
	}
	
	private static HandlerManager handlerMachine;

	/**
	 * Listener lists keyed by message code; handler falls back to these for any code without its
	 * own case.
	 */
	private HashMap<Integer, ArrayList<EventFunc>> mEventMap = new HashMap<>();
	/**
	 * Listener lists keyed by string event name, dispatched only by handle and kept apart from the
	 * numeric table.
	 */
	private HashMap<String, ArrayList<EventFunc>> mStringEventMap = new HashMap<>();
	/**
	 * Stored by setContext; the cases in handler read the static Game.mActivity instead of this
	 * field.
	 */
	private Game context;

	/**
	 * One callback that receives the raw data object given to handler or handle; each listener
	 * must cast it to the type its event carries.
	 */
	public interface EventFunc {
		void run(Object data);
	}

	/**
	 * An instance built here directly has its own empty maps, so listeners added to it are not
	 * seen through getHandlerManager.
	 */
	public HandlerManager() {
	}

	public void setContext(Game context) {
		this.context = context;
	}

	/**
	 * Dispatches one message code. Several cases cast data to String, so a non-String data object
	 * throws ClassCastException there, while a null passes through as null. luaEvent is read only
	 * by the download case.
	 */
	public void handler(int what, Object data, String luaEvent) {
		// Logs the id of the calling thread, which helps tell this call apart from work that the
		// signal case later posts to the Lua thread.
		Log.d("guangli.liu", "handler" + Thread.currentThread().getId());
		switch (what) {
        case SYS_DEVICE_ID:
            // The id is fetched synchronously and sent as the payload; if it comes back null,
            // luaCallEvent records CallResult 1 and writes no getDeviceId_result.
            luaCallEvent("getDeviceId", GameSystemInfo.onGetDeviceId(Game.mActivity, true));
            break;
            
        case SYS_MACHINE_ID:
            luaCallEvent("getMachineId", GameSystemInfo.onGetMachineId(Game.mActivity, true));
            break;
            
        case SYS_PHONE_INFO:
			luaCallEvent("getPhoneInfo", GameSystemInfo
					.LocalInfo(Game.mActivity));
			break;
		case HANDLER_PRELOAD_SOUND:
			// data is expected to hold the sound keys as a single string, handed unchanged to a
			// new ThreadUtil.
			String soundKeys = (String) data;
			new ThreadUtil().doPreloadSound(soundKeys);
			break;

		case SYS_BATTERY_INFO:
			// Passes kGetBatteryLevel, whose value is updateBatteryInfo, as the argument; nothing
			// is sent to Lua from this method for this case.
			BatteryUtil.getBatteryLevel(kGetBatteryLevel);
			break;
		case SYS_MEMORY_INFO:
			MemoryUtil.getMemory();
			break;
		case HANDLER_DEVICE_SHAKE:
			Game.vibrate(new long[] { 0, 500 }, -1);
			break;
		case HANDLER_DOWNLOAD_FILE:

			final String filePathUrl = (String) data;
			// luaEvent is forwarded unchanged as the second argument of doDownload.
			new FileDownload().doDownload(filePathUrl, luaEvent);

			break;
		case HANDLER_GET_CONTACTS:
			// The string in data is handed to Contacts.execute as its only argument.
			final String optionSql = (String) data;
			new Contacts().execute(optionSql);
			break;

		case GET_NETWORK_AVAILABILITY:
			ToolKit.GetNetworkAvailability();
			break;
		case GET_NETWORK_ACTIVITY:
			ToolKit.GetNetworkActivity();
			break;
		case HANDLER_SET_NEWWORK:
			ToolKit.setNetworkMethod();
			break;

		case HANDLER_UPLOAD_LOG_FILE:
			// Log and dump uploads each take their message string from data and start a new
			// uploader object per request.
			String logMsg = (String) data;
			new UploadLogFile().execute(logMsg);
			break;
		case HANDLER_UPLOAD_DUMP_FILE:
			String dumpMsg = (String) data;
			new UploadDumpFile().execute(dumpMsg);
			break;
		case HANDLER_GET_SIGNALSTRENGTH:
			// The reading and the callback are posted through runOnLuaThread rather than run
			// inline, so handler returns before the result reaches Lua.
			Game.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					// Picks the source by whether the Wi-Fi radio is enabled, not by which network
					// carries traffic, so with Wi-Fi on the Wi-Fi receiver's value is reported.
					WifiManager wifiManager = (WifiManager) Game.mActivity
							.getSystemService(Context.WIFI_SERVICE);
					// Starts at 0, but both branches overwrite it, so the reported value always
					// comes from one of the two listeners.
					int strength = 0;
					if (wifiManager.isWifiEnabled()) { // wifi状态
						strength = WifiStrengthBroadcastReceiver
								.getStrength();
					} else { // GPRS状态
						strength = SimStrengthPhoneStateListener.getStrength();

					}
					// Builds a one-key JSON object; for a strength of 3 Lua finds it under
					// getSignalStrength_result in the Dict getSignalStrength, with CallResult 0.
					TreeMap<String, Object> param = new TreeMap<String, Object>();
					param.put("signalStrength", strength);
					String jsonString = new JsonUtil(param).toString();
					HandlerManager.getHandlerManager().luaCallEvent(
							kGetSignalStrength, jsonString);
				}
			});
			break;
		default:
			// Codes without their own case reach registered listeners; a code with no listeners is
			// silently ignored.
			handleEvent(what, data);
			break;
		}
	}

	/**
	 * 处理事件
	 * 
	 * @param event
	 *            事件
	 * @param data
	 *            参数
	 */
	public void handle(String event, Object data) {
		// Looks up listeners for the string name; an unknown name returns without effect, and
		// listeners run in the order they were added.
		ArrayList<EventFunc> eventFuncs = mStringEventMap.get(event);
		if (eventFuncs == null) {
			return;
		}
		// Iterates the live list, so a listener must not add or remove a listener on this same
		// event while it runs, or the for-each loop throws ConcurrentModificationException.
		for (EventFunc eventFunc : eventFuncs) {
			eventFunc.run(data);
		}
	}

	/**
	 * 处理事件
	 * 
	 * @param event
	 *            事件
	 * @param data
	 *            参数
	 */
	public void handleEvent(int event, Object data) {
		// Numeric counterpart of handle, reached from handler's default case; an int code is boxed
		// to Integer for the map lookup.
		ArrayList<EventFunc> eventFuncs = mEventMap.get(event);
		if (eventFuncs == null) {
			return;
		}
		// Listeners run in registration order on the caller's thread, and one that throws stops
		// the rest from running.
		for (EventFunc eventFunc : eventFuncs) {
			eventFunc.run(data);
		}
	}

	/**
	 * Sends a result to Lua: the call name goes into the shared "LuaEventCall" entry, then
	 * CallResult is set under a Dict named after the call. The Dict writes must come before
	 * call_lua because the Lua side reads them during that call. For example,
	 * luaCallEvent("getMemory", json) sets CallResult 0 and stores json under "getMemory_result".
	 * A null payload sets CallResult 1 and writes no payload, so an older "_result" value may
	 * remain in that Dict.
	 */
	public void luaCallEvent(String name, String payload) {
		Dict.setString(kcallEvent, kcallEvent, name);
		if (payload != null) {
			Dict.setInt(name, kCallResult, 0);
			Dict.setString(name, name + kResultPostfix, payload);
		} else {
			Dict.setInt(name, kCallResult, 1);
		}
		GameActivity.call_lua(kLuacallEvent);
	}

	/**
	 * Writes the same entries as luaCallEvent does with a null payload: the call name, then
	 * CallResult 1, then the Lua call. It writes no payload.
	 */
	public void luaCallEventFail(String name, String data) {
		Dict.setString(kcallEvent, kcallEvent, name);
		Dict.setInt(name, kCallResult, 1);
		GameActivity.call_lua(kLuacallEvent);
	}

	/**
	 * 获取参数
	 * 
	 * @param name
	 *            方法
	 * @return Sting 参数
	 */
	public String getParam(String name) {
		// Reads the argument stored under name plus _parm in the Dict named name; for example,
		// getParam("sendFeedback") reads sendFeedback_parm, then logs the value.
		String param = Dict.getString(name, name + kparmPostfix);
		Log.i(name, "HandlerManager.getParm()获取参数值： " + param);
		return param;
	}

	/**
	 * Each name in keys is read as a string from the Dict named name and packed into one JSON
	 * object. TreeMap orders the keys alphabetically. A null array throws NullPointerException,
	 * and a repeated name is stored only once.
	 */
	public String getParam(String name, String[] keys) {
		TreeMap<String, Object> paramMap = new TreeMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			paramMap.put(keys[i], Dict.getString(name, keys[i]));
		}
		JsonUtil json = new JsonUtil(paramMap);
		return json.toString();

	}

	// 添加一个event
	public void addEventListener(Integer event, EventFunc eventFunc) {
		// Creates the list the first time an event code is used, so later calls append to the same
		// list.
		ArrayList<EventFunc> eventFuncs = mEventMap.get(event);
		if (eventFuncs == null) {// 该事件没有创建
			eventFuncs = new ArrayList<EventFunc>();
			mEventMap.put(event, eventFuncs);
		}
		// No check for repeats, so adding one listener twice makes it run twice per dispatch.
		eventFuncs.add(eventFunc);
	}

	// 移除一个事件
	public void removeEventListener(Integer event, EventFunc eventFunc) {
		ArrayList<EventFunc> eventFuncs = mEventMap.get(event);
		if (eventFuncs == null) {
			return;
		}
		// ArrayList.remove takes out only the first matching entry by equals, so a listener added
		// twice needs two removals.
		eventFuncs.remove(eventFunc);
	}

	// 清除一个事件的所有方法
	public void removeEventListeners(Integer eventType) {
		if (mEventMap.get(eventType) == null) {
			return;
		}
		// Drops the whole list for the code, after which handleEvent ignores that code until a
		// listener is added again.
		mEventMap.remove(eventType);
	}

	/**
	 * String-keyed twin of the numeric addEventListener, feeding handle with the same lazy list
	 * creation and repeat rules.
	 */
	public void addEventListener(String event, EventFunc eventFunc) {
		ArrayList<EventFunc> eventFuncs = mStringEventMap.get(event);
		if (eventFuncs == null) {// 该事件没有创建
			eventFuncs = new ArrayList<EventFunc>();
			mStringEventMap.put(event, eventFuncs);
		}
		eventFuncs.add(eventFunc);
	}

	/**
	 * Removes only the first equal entry; a name never registered is ignored.
	 */
	public void removeEventListener(String event, EventFunc eventFunc) {
		ArrayList<EventFunc> eventFuncs = mStringEventMap.get(event);
		if (eventFuncs == null) {
			return;
		}
		eventFuncs.remove(eventFunc);
	}

	/**
	 * Drops every listener for the name, so handle becomes a no-op for it until a new listener is
	 * added.
	 */
	public void removeEventListeners(String event) {
		if (mStringEventMap.get(event) == null) {
			return;
		}
		mStringEventMap.remove(event);
	}
}
