/*
 * Acts as the single entry point that loads third-party SDK plugins listed in an assets XML file,
 * builds each one by reflection, and forwards their init and quit callbacks to one outside
 * listener on the main thread. initSDK must run first, because it creates the main-thread handler,
 * fills the class-name-to-object map and sets the init flag that the other calls read. Quit,
 * release and special-method calls later walk that same map through reflection on
 * SDKPluginProtocol. A static helper resolves the channel symbol from an assets text file, or,
 * when that yields nothing, from the comment of the APK's ZIP end record.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  *@describe 对外SDK 接口统一管理类
  */
public class GodSDK implements ISDKPlugin {

	final private static String TAG = "GodSDK";

	/**
	 * 版本号
	 */
	private final static String GODSDK_VERSION_NAME = "0.0.0.2beta";
	/**
	 * Must equal the integer stored under LANVERIA_GODSDK_VERSION_CODE in the manifest meta-data;
	 * a missing entry reads as 0 and so never matches.
	 */
	private final static int GODSDK_VERSION_CODE = 2; // 大于0整数

	/**
	 * Manifest中有关GodSDK版本信息字段的key
	 */
	public static final String LANVERIA_GODSDK_VERSION_NAME = "LANVERIA_GODSDK_VERSION_NAME";
	public static final String LANVERIA_GODSDK_VERSION_CODE = "LANVERIA_GODSDK_VERSION_CODE";

	// 存放 channel 标记的 assets 文件名
	public static String GODSDK_CHANNEL_SYMBOL_FILENAME = "GodSDKChannelSymbol.txt";

	// 插件配置的 assets 文件名
	public static String GODSDK_CONFIG_FILENAME = "GodSDKPlugins.xml";

	/**
	 * 类名到真实第三方SDK对象的映射
	 */
	private Map<String, SDKPluginProtocol> mSDKObjectMap;

	private boolean mDebugMode = false;
	private SDKListener mOutsideSdkListener = null;
	/**
	 * Passed to every plugin's initSDK and quit so that plugin callbacks are logged and then
	 * reposted to the main thread before they reach the outside listener.
	 */
	private SDKListener mInsideListener = new SDKListener() {

		@Override
		public void onInitSuccess(final CallbackStatus status) {
			mDebug.i("真实第三方SDK 初始化成功");
			if (mOutsideSdkListener != null) {
				GodSDK.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						mOutsideSdkListener.onInitSuccess(status);
					}
				});
			}
		}

		@Override
		public void onInitFailed(final CallbackStatus status) {
			mDebug.i("真实第三方SDK 初始化失败");
			if (mOutsideSdkListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mOutsideSdkListener.onInitFailed(status);
					}
				});
			}
		}

		@Override
		public void onQuitSuccess(final CallbackStatus status) {
			mDebug.i("真实第三方SDK 退出成功");
			// Counts quit successes since quit() reset it to 0; with two plugins requiring quit,
			// the first success makes it 1 and sends nothing, and the second makes it 2 and
			// forwards a single onQuitSuccess.
			mAlreadyQuitSDKNum++;
			if (mQuitRequiredClassName.size() == mAlreadyQuitSDKNum && mOutsideSdkListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mOutsideSdkListener.onQuitSuccess(status);
					}
				});
			}
		}

		@Override
		public void onQuitCancel(final CallbackStatus status) {
			mDebug.i("真实第三方SDK 退出取消");
			if (mOutsideSdkListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mOutsideSdkListener.onQuitCancel(status);
					}
				});
			}
		}
	};

	private List<GodSDKConfigParser.Plugin> mPluginList = null;
	private boolean mIsInitSuccess = false;
	/**
	 * Guards mIsInitSuccess so that setIsInitSuccess and isInitSuccess see a consistent value
	 * across threads.
	 */
	private Object mInitLock = new Object();

	/**
	 * Once true, isQuitRequired returns the cached result instead of asking the plugins again.
	 */
	private boolean mIsQuitRequiredChecked = false;
	/**
	 * Names of the plugins whose isQuitRequired returned true; quit() calls only these, and its
	 * size is the target count for mAlreadyQuitSDKNum.
	 */
	private List<String> mQuitRequiredClassName = new ArrayList<String>();
	private int mAlreadyQuitSDKNum = 0;

	private IGodSDKIterator<Integer> mActivityRequestCodeIterator;

	private static GodSDK instance = null;

	public static GodSDK getInstance() {
		if (instance == null) {
			// The synchronized helper checks for null again, so two threads that both see null
			// still create only one instance.
			syncInit();
		}
		return instance;
	}

	private synchronized static void syncInit() {
		if (instance == null) {
			instance = new GodSDK();
		}
	}

	private static String GODSDK_SYMBOL;

	/**
	 * The assets file is tried first; when it is missing or holds only spaces the result is empty,
	 * and the APK comment is read instead, so an empty value re-runs the APK scan on every call.
	 */
	public static String getChannelSymbol(Context context) {
		if (TextUtils.isEmpty(GODSDK_SYMBOL)) {
			syncInitChannelSymbol(context);
		}
		if (TextUtils.isEmpty(GODSDK_SYMBOL)) {
			syncInitChannelSymbolByEOCDField(context);
		}

		return GODSDK_SYMBOL;
	}

	private synchronized static void syncInitChannelSymbol(Context context) {
		// Runs only while the symbol is null; a failed read sets it to "" so the assets file is
		// not opened again.
		if (GODSDK_SYMBOL == null) {
			BufferedReader bufferedReader = null;
			InputStreamReader inputStream = null;
			try {
				inputStream = new InputStreamReader(context.getResources()
						.getAssets()
						.open(GODSDK_CHANNEL_SYMBOL_FILENAME));
				bufferedReader = new BufferedReader(inputStream);
				String line, res;

				res = "";
				while ((line = bufferedReader.readLine()) != null) {
					res += line;
				}
				bufferedReader.close();
				inputStream.close();
				// Lines are joined without separators and every space is removed, so "ch 01" on
				// one line becomes "ch01".
				GODSDK_SYMBOL = res.replace(" ", "").trim();
			} catch (IOException e) {
				GODSDK_SYMBOL = "";
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException ex) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}

	private synchronized static void syncInitChannelSymbolByEOCDField(
			Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo appInfo = pm.getPackageInfo(
					context.getPackageName(),
					0).applicationInfo;
			// The installed APK path from ApplicationInfo.sourceDir is the ZIP file whose trailing
			// comment holds the symbol.
			readComment(new File(appInfo.sourceDir));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 从APK文件末尾向前查找ZIP中央目录结束记录(EOCD)，从其注释中读取 channel 标记
	private static void readComment(File file) {
		int cmtLen;
		byte[] b, cmtb;
		long start;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			start = raf.length();
			// Scans backwards one byte at a time from the end of the file until it finds the final
			// signature byte of the end record, because the record's position depends on the
			// comment length that follows it.
			while (true) {
				start = start - 1;
				if (start < 0) {
					break;
				}
				raf.seek(start);

				if (raf.readByte() == 0x06) {
					raf.seek(start - 3);
					b = new byte[4];
					raf.readFully(b);
					// The three bytes before the found byte must complete the EOCD signature; any
					// other match of that byte is skipped and the scan continues.
					if (b[0] == 0x50 && b[1] == 0x4b && b[2] == 0x05) {
						b = new byte[18];
						raf.readFully(b);
						// After the 4-byte signature, the remaining 18 bytes of the fixed record
						// end with the comment length, stored low byte first; for example, bytes
						// 0x0A then 0x01 give 10 + 256 = 266.
						cmtLen = (b[16] & 0xff) | ((b[17] & 0xff) << 8);
						System.out.println("" + cmtLen);
						if (cmtLen > 0) {
							cmtb = new byte[cmtLen];
							raf.readFully(cmtb);// 注释内容
							// Keeps the text before the first comma or semicolon, then the part
							// after its first '='; a comment of "channel=abc;x=y" yields "abc".
							// Text with no '=' throws, and the catch below sets the symbol to "".
							GODSDK_SYMBOL = new String(cmtb, "UTF-8").split(
									"[,;]")[0].split("=")[1];
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			// getInstance makes sure the singleton, and with it the static debugger, exists before
			// the log call, since this method is static.
			getInstance().getDebugger().e("readComment Exception ", e);
			GODSDK_SYMBOL = "";
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Handler sMainThreadHandler;
	private static Context sUIContext;

	/**
	 * 在主线程中执行 runnable
	 */
	public static void runOnMainThread(Runnable runnable) {
		// The handler exists only after initPluginInfo has run; before that the runnable goes to
		// runOnUiThread when the saved context is an Activity, and otherwise it is dropped.
		if (sMainThreadHandler != null) {
			sMainThreadHandler.post(runnable);
		} else {
			if (sUIContext != null && sUIContext instanceof Activity) {
				((Activity) sUIContext).runOnUiThread(runnable);
			}
		}
	}

	private GodSDK() {
		// The debugger is kept in a static field but is set here, so it exists once getInstance
		// has created the singleton.
		mDebug = new Debug(this);
	}

	/**
	 * 初始化 GodSDK <br>
	 * 已经初始化成功后再次调用直接返回 true
	 *
	 * @param pActivity
	 *            用于初始化真实第三方SDK的 Activity
	 * @param activityRequestCodeIterator
	 *            iterator
	 * @param excludedClassName
	 *            需要排除不进行初始化的真实第三方SDK 类名
	 * @return true 成功
	 */
	@Override
	public boolean initSDK(final Activity pActivity,
			IGodSDKIterator<Integer> activityRequestCodeIterator,
			String... excludedClassName) {
		// 判断初始化是否重复调用
		if (isInitSuccess()) {
			mDebug.i("GodSDK.initSDK已经调用过");
			return true;
		} else {
			// Runs even when initialisation fails; the request-code iterator is still stored and
			// the IAP and account singletons are still asked for their supported modes and tags.
			boolean result = initPluginInfo(pActivity, excludedClassName);
			setActivityRequestCodeIterator(activityRequestCodeIterator);
			GodSDKIAP.getInstance().getSupportingPmodes();
			GodSDKAccount.getInstance().getSupportLoginTags();
			return result;
		}
	}

	/**
	 *
	 * @param iterator Iterator 可以用来获取唯一的ActivityRequestCode
	 *            可以通过{@link #getActivityRequestCode()} 获取ActivityRequestCode
	 */
	private void setActivityRequestCodeIterator(IGodSDKIterator<Integer> iterator) {
		mActivityRequestCodeIterator = iterator;
	}

	// 同步，支持多线程获取
	synchronized int getActivityRequestCode() throws Exception{
		if(mActivityRequestCodeIterator == null){
			throw new Exception("没有设置可以获取Activity Request Code 的Iterator!");
		}
		if(!mActivityRequestCodeIterator.hasNext()){
			throw new Exception("没有足够的Activity Request Code可供使用!");
		}
		return mActivityRequestCodeIterator.next();
	}
	/**
	 * Supplied by the caller to initSDK; each next() should hand out an Activity request code not
	 * handed out before.
	 */
	public interface IGodSDKIterator<T> {
		/**
		 * Iterator 可以用来获取唯一的ActivityRequestCode
		 * @return hasNext
		 */
		boolean hasNext();

		/**
		 * Iterator 可以用来获取唯一的ActivityRequestCode
		 * @return next
		 */
		T next();
	}

	/**
	 * 设置是否初始化成功
	 *
	 * @param pIsInitSuccess
	 *            是否初始化成功
	 */
	private void setIsInitSuccess(boolean pIsInitSuccess) {
		synchronized (mInitLock) {
			mIsInitSuccess = pIsInitSuccess;
		}
	}

	/**
	 * @return true 当且仅当 <code>initSDK</code> 成功时 才返回 true
	 */
	public boolean isInitSuccess() {
		synchronized (mInitLock) {
			return mIsInitSuccess;
		}
	}

	public Debug getDebugger() {
		return mDebug;
	}

	private static Debug mDebug;

	/**
	 * 获取插件全部信息
	 *
	 * @return List<plugin> 当且仅当 {@link #initSDK} 成功时，才能返回非空的List
	 */
	List<GodSDKConfigParser.Plugin> getPluginList() {
		return mPluginList;
	}

	/**
	 * 返回所有符合类型的插件
	 *
	 * @param pluginType
	 *            插件类型
	 * @return 返回插件信息（列表）
	 * @throws Exception
	 */
	List<GodSDKConfigParser.Plugin> getPluginListByType(PluginType pluginType)
			throws Exception {
		// Returns null when there are no plugins, but an empty list when plugins exist and none
		// match.
		if (mPluginList == null || mPluginList.size() == 0) {
			return null;
		}

		List<GodSDKConfigParser.Plugin> reList = new ArrayList<GodSDKConfigParser.Plugin>();
		for (GodSDKConfigParser.Plugin plugin : mPluginList) {
			try {
				int pluginInt = Integer.valueOf(plugin.getPluginType());
				int pluginTypeInt = pluginType.getType();
				// Treats the plugin's type string as a bit mask that must hold every bit of the
				// requested type; a plugin of type 6 matches a request for 2 (6 & 2 = 2) but not
				// one for 1 (6 & 1 = 0).
				if ((pluginInt & pluginTypeInt) == pluginTypeInt) {
					reList.add(plugin);
				}
			} catch (NumberFormatException e) {
				mDebug
						.e(
								"Plugin Type NumberFormatException plugin.getPluginType() = "
										+ plugin
										.getPluginType(), e);
			}
		}

		return reList;
	}

	/**
	 * 通过 plugin.getPluginType() 获取plugin对应的类型，然后调用
	 * {@link #getPluginListByType(PluginType)} 获取
	 *
	 * @param plugin
	 *            首先要给plugin设置对应的功能
	 * @return 符合plugin的功能类型的插件列表
	 * @throws Exception
	 */
	List<GodSDKConfigParser.Plugin> getPluginListByType(IPlugin plugin)
			throws Exception {
		return getPluginListByType(plugin.getPluginType());
	}

	/**
	 * 如果未调用 initSDK 或 initSDK 没有成功，直接返回null
	 */
	SDKPluginProtocol getPluginObjectByClassName(String className) {
		// The map is only created inside initPluginInfo, so a lookup before initSDK returns null.
		if (mSDKObjectMap == null) {
			return null;
		}

		return mSDKObjectMap.get(className);
	}

	/**
	 * 设置监听
	 *
	 * @param listener
	 *            回调
	 */
	@Override
	public void setSDKListener(SDKListener listener) {
		mOutsideSdkListener = listener;
	}

	SDKListener getSDKListener() {
		return mOutsideSdkListener;
	}

	/**
	 * 初始化真实第三方 SDK
	 *
	 * @param excludedClassName
	 *            需要排除不初始化的真实第三方
	 */
	private boolean initPluginInfo(final Activity activity,
			String... excludedClassName) {
		try {
			// The handler is created first so that the failure callbacks below can already be
			// posted to the main thread.
			initMainThreadHandler();
			initSDKObjectMap();

			// A version mismatch reports main status 100 with sub-status 101 and stops before any
			// plugin is loaded.
			if (!isVersionConfigRight(activity)) {
				if (mOutsideSdkListener != null) {
					runOnMainThread(new Runnable() {

						@Override
						public void run() {
							CallbackStatus status = CallbackStatus.obtain();
							status.setMainStatus(100);
							status.setSubStatus(101);
							status.setMsg("GodSDK版本号配置不正确");
							mOutsideSdkListener.onInitFailed(status);
						}
					});
				}
				setIsInitSuccess(false);
				return false;
			}

			mPluginList = GodSDKConfigParser.parse(activity.getAssets().open(
					GODSDK_CONFIG_FILENAME),
					"UTF-8");
			List<String> excludedClassNameList = null;
			// A null or empty exclusion list means every configured plugin is built and
			// initialised.
			if (excludedClassName != null && excludedClassName.length > 0) {
				excludedClassNameList = Arrays.asList(excludedClassName);
			}

			for (GodSDKConfigParser.Plugin plugin : mPluginList) {
				String className = plugin.getClassName();
				if (excludedClassNameList != null
						&& excludedClassNameList.contains(className)) {
					mDebug.i("class class == " + plugin.getClassName()
							+ "does not init");
					continue;
				}
				// Each plugin class is built with its no-argument constructor, put in the map and
				// has its lifecycle listener registered before its own initSDK runs, so it stays
				// in the map even if that init fails.
				Class<?> clazz = ReflectUtils.getClass(className);
				Object sdkObj = ReflectUtils.constructObject(clazz, null, null);
				SDKPluginProtocol sdkPlugin = (SDKPluginProtocol) sdkObj;
				mSDKObjectMap.put(className, sdkPlugin);
				ActivityAgent.addListener(sdkPlugin.getActivityLifeCycleListener());

				// 此时真正的第三方开始初始化
				Map<String, String> paraMap = plugin.getParams();

				// Calls initSDK(Activity, Map, SDKListener) with the params parsed for that plugin
				// from the XML and the internal listener, which later receives that plugin's
				// callbacks.
				boolean result = (Boolean) ReflectUtils.invokeMethod(clazz, // class
						"initSDK", // methodName
						new Class[]{Activity.class, Map.class,
								SDKListener.class}, // paramtype
						sdkObj, // object,
						new Object[]{activity, paraMap, mInsideListener});

				mDebug.i("class class == " + plugin.getClassName()
						+ ", initSDK result == " + result);

				// One plugin returning false throws and ends the loop, so the plugins after it are
				// never initialised.
				if (!result) {
					throw new Exception(plugin.getClassName() + "初始化异常");
				}
			}

			// Reached only when every plugin that was not excluded returned true.
			setIsInitSuccess(true);
			return true;
		} catch (Exception e) {
			setIsInitSuccess(false);
			mDebug.e("真实第三方SDK初始化异常", e);
			if (mOutsideSdkListener != null) {
				runOnMainThread(new Runnable() {

					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(100);
						status.setSubStatus(-2);
						status.setMsg("GodSDK初始化异常");
						mOutsideSdkListener.onInitFailed(status);
					}
				});
			}
			return false;
		}
	}

	/**
	 * Reads the application's manifest meta-data and returns true only when both the version name
	 * and the version code there equal this class's constants; no meta-data or a lookup failure
	 * gives false.
	 */
	private boolean isVersionConfigRight(Context context) {
		final String godSDKVersionName = getVersionName();
		final int godSDKVersionCode = getVersionCode();
		String godSDKManifestVersionName = null;
		int godSDKManifestVersionCode = -1;

		boolean isRight = false;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;

			if (bundle == null) {
				return false;
			}

			godSDKManifestVersionName = bundle
					.getString(LANVERIA_GODSDK_VERSION_NAME);
			godSDKManifestVersionCode = bundle.getInt(LANVERIA_GODSDK_VERSION_CODE);

			mDebug.i("GodSDK VersionCode == " + godSDKVersionCode
					+ ", GodSDK Manifest VersionCode == "
					+ godSDKManifestVersionCode);

			mDebug.i("GodSDK VersionName == " + godSDKVersionName
					+ ", GodSDK Manifest VersionName == "
					+ godSDKManifestVersionName);

			isRight = godSDKVersionName.equals(godSDKManifestVersionName)
					&& godSDKVersionCode == godSDKManifestVersionCode;
		} catch (NameNotFoundException e) {
			mDebug.e("isVersionConfigRight Exception ", e);
			return false;
		}

		return isRight;
	}

	/**
	 * Binds to the main Looper, so posted callbacks run on the UI thread whichever thread called
	 * initSDK.
	 */
	private synchronized void initMainThreadHandler() {
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
	}

	private void initSDKObjectMap() {
		if (mSDKObjectMap == null) {
			mSDKObjectMap = new HashMap<String, SDKPluginProtocol>();
		}
	}

	@Override
	public void setDebugMode(boolean pDebug) {
		mDebugMode = pDebug;
	}

	@Override
	public boolean getDebugMode() {
		return mDebugMode;
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.SDK;
	}

	@Override
	public synchronized boolean isQuitRequired() {

		// A cached result is returned only after a check that completed without an exception; a
		// failed check leaves the flag false, so the next call clears the list and asks again.
		if (mIsQuitRequiredChecked) {
			return mQuitRequiredClassName != null
					&& mQuitRequiredClassName.size() > 0;
		}

		if (mQuitRequiredClassName != null) {
			mQuitRequiredClassName.clear();
		} else {
			mQuitRequiredClassName = new ArrayList<String>();
		}

		boolean isRequired = false;
		try {
			Class<?> superClazz = SDKPluginProtocol.class;
			// When initSDK never ran the map is null, the loop throws, and the exception is logged
			// while the method returns false.
			for (String key : mSDKObjectMap.keySet()) {
				boolean isQuitRequired = (Boolean) ReflectUtils
						.invokeMethod(superClazz, "isQuitRequired", null,
								mSDKObjectMap.get(key), null);

				if (isQuitRequired) {
					isRequired = isQuitRequired;
					mQuitRequiredClassName.add(key);
				}
			}
			mIsQuitRequiredChecked = true;
		} catch (Exception e) {
			mDebug.e("isQuitRequired Exception", e);
		}

		return isRequired;
	}

	@Override
	public void quit(Activity activity) {

		if (isQuitRequired()) {

			// The counter is reset before any quit call, so the internal listener counts only the
			// successes from this round.
			mAlreadyQuitSDKNum = 0;
			for (String className : mQuitRequiredClassName) {
				// Each plugin is called separately, so one plugin throwing still lets the rest be
				// asked to quit.
				try {
					Class<?> superClazz = SDKPluginProtocol.class;
					SDKPluginProtocol sdk = mSDKObjectMap.get(className);
					ReflectUtils
							.invokeMethod(superClazz, "quit",
									new Class[]{Activity.class,
											SDKListener.class},
									sdk, new Object[]{activity, mInsideListener});
				} catch (Exception e) {
					mDebug.e(className + " quit Exception", e);
				}
			}

		}
	}

	@Override
	public void release(Activity activity) {
		// Calls release(Activity) on every plugin in the map, not only the quit-required ones, and
		// ignores any exception each call throws.
		if (mSDKObjectMap != null && mSDKObjectMap.size() > 0) {
			for (String className : mSDKObjectMap.keySet()) {
				try {
					Class<?> superClazz = SDKPluginProtocol.class;
					SDKPluginProtocol sdk = mSDKObjectMap.get(className);
					ReflectUtils.invokeMethod(superClazz, // class
							"release", // methodName
							new Class[]{Activity.class}, // paramtype
							sdk, new Object[]{activity});
				} catch (Exception e) {

				}

			}
		}

	}

	public Object callSpecialMethod(String className, String methodName,
									Map param, final SpecialMethodListener listener) {
		try {
			if (mSDKObjectMap != null && mSDKObjectMap.containsKey(className)) {

				SDKPluginProtocol sdk = mSDKObjectMap.get(className);
				// Looks the method up by the plugin's class name with the signature (Map,
				// SpecialMethodListener) and returns whatever it returns.
				return ReflectUtils.invokeMethod(className, methodName,
						new Class[]{Map.class, SpecialMethodListener.class},
						sdk, new Object[]{param, listener});
			}
		} catch (Exception e) {
			mDebug.e("callSpecialMethod " + methodName + "Exception", e);
			if (listener != null) {
				runOnMainThread(new Runnable() {

					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(30100);
						status.setSubStatus(-2);
						status.setMsg("callSpecialMethod发生异常");
						listener.onCallFailed(status, null);
					}
				});
			}
		}
		// Reached when the class name is not in the map, which sends no listener callback, and
		// also after an exception, where the listener gets main status 30100 with sub-status -2 on
		// the main thread.
		return null;
	}

	public String printExceptionMsg(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Writes the trace of e and then the trace of each cause in turn into one string.
		e.printStackTrace(pw);
		Throwable throwable = e.getCause();
		while (throwable != null) {
			throwable.printStackTrace(pw);
			throwable = throwable.getCause();
		}

		pw.close();

		return sw.toString();
	}

	@Override
	public String getDebugTag() {
		return TAG;

	}

	@Override
	public int getVersionCode() {
		return GODSDK_VERSION_CODE;
	}

	@Override
	public String getVersionName() {
		return GODSDK_VERSION_NAME;
	}

}
