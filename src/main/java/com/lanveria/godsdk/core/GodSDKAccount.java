/*
 * Routes account requests (login, logout, account switch, login state, user id, float view, access
 * token, extra login infos, special methods) to account plugins chosen by login tag. The
 * tag-to-class map and the default-tag list are built lazily from GodSDK's plugin config: each
 * plugin object's account sub-plugin is asked, by reflection, for its login tag. Every operation
 * turns the tag into a class name, gets the plugin object from GodSDK, takes its ACCOUNT
 * sub-plugin and reflectively calls the matching AccountPluginProtocol method. Plugin results
 * reach the app through the one shared AccountListener. Failures caught here are posted to the
 * main thread as CallbackStatus callbacks or become false/null return values, so most operations
 * also need GodSDK to have initialised successfully first.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.AppropriateMethodNameAdapter;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GodSDKAccount implements IAccountPlugin {
	private static final String TAG = "GodSDKAccount";
	/**
	 * Only stored and returned by the debug-mode getter and setter; nothing else in this class
	 * reads it.
	 */
	private boolean mDebugMode = false;
	/**
	 * Shared by every request and handed to the plugin's login, switchAccount and logout calls, so
	 * the plugin reports its own results straight to it; while null, failures detected here
	 * produce no callback at all.
	 */
	private AccountListener mAccountListener = null;
	/**
	 * Maps login tag to plugin class name; null means not built yet, and once built it is never
	 * rebuilt, even if it ended up empty.
	 */
	private Map<String, String> mSupportingLoginTagsMap;
	/**
	 * Login tags in config order; element 0 is the default tag used by the overloads that take no
	 * tag, except those for the signed-in account, which use its tag.
	 */
	private List<String> mLoginTagPriorityList;
	private Debug mDebug = new Debug(this);
	/**
	 * Protocol calls are resolved against this interface class, so method lookup uses the
	 * protocol's declared signatures rather than searching the concrete plugin class.
	 */
	private static final Class ACCOUNT_PLUGIN_PROTOCOL = AccountPluginProtocol.class;

	private static GodSDKAccount instance = null;

	/**
	 * The first null check runs without a lock; syncInit checks again under the class lock, so
	 * concurrent first callers still end up sharing one instance.
	 */
	public static GodSDKAccount getInstance() {
		if (instance == null) {
			syncInit();
		}
		return instance;
	}

	private synchronized static void syncInit() {
		if (instance == null) {
			instance = new GodSDKAccount();
		}
	}

	private GodSDKAccount() {
		
	}

	@Override
	public void requestLogin(final Activity activity, final String loginTag) {
		mDebug.i("GodSDKAccount.requestLogin");
		if (!GodSDK.getInstance().isInitSuccess()) {
			if (mAccountListener != null) {
				// Failure and success notices are posted to the main thread, so the listener runs
				// there whichever thread called.
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10100);
						status.setSubStatus(-4);
						status.setMsg("请求登录时GodSDK未初始化");
						mAccountListener.onLoginFailed(status, loginTag);
					}
				});
			}
			return;
		}
		// isLogined returns false on any exception, so an unknown tag falls through to the try
		// block below and ends in the exception callback.
		if (isLogined(activity, loginTag)) {
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10000);
						status.setSubStatus(10001);
						status.setMsg("请求登录时已经登录过了");
						mAccountListener.onLoginSuccess(status,loginTag);
					}
				});
			}
			return;
		}
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			// If no listener has been set, the plugin receives null as its listener argument.
			ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"login", new Class[] { Activity.class,
							AccountListener.class }, targetPlugin,
					new Object[] { activity, mAccountListener });
		} catch (Exception e) {
			mDebug.e("GodSDKAccount.requestLogin Exception", e);
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10100);
						status.setSubStatus(-2);
						status.setMsg("请求登录发生异常");
						mAccountListener.onLoginFailed(status, loginTag);
					}
				});
			}
		}
	}

	@Override
	public void requestLogin(final Activity activity) {
		// Every supported tag is checked first; if any plugin is already logged in, success is
		// reported for that tag, otherwise login is requested with the default tag.
		String loginTag = isLogined(activity);
		if (!TextUtils.isEmpty(loginTag)) {
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10000);
						status.setSubStatus(10001);
						status.setMsg("请求登录时已经登录过了");
						mAccountListener.onLoginSuccess(status, loginTag);
					}
				});
			}
			return;
		}
		String defaultLoginTag = getDefaultLoginTag();
		// The default tag is null when no account plugin reported a tag; the call then goes
		// through the tag-based overload with null.
		requestLogin(activity, defaultLoginTag);
	}

	@Override
	public boolean isLogined(final Activity activity, String loginTag) {
		if (!GodSDK.getInstance().isInitSuccess()) {
			return false;
		}
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (Boolean) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"isLogined", new Class[] { Activity.class }, targetPlugin,
					new Object[] { activity });
		} catch (Exception e) {
			mDebug.e("GodSDKAccount.isLogined(String loginTag) Exception loginTag == " + loginTag, e);
		}
		return false;
	};

	@Override
	public String isLogined(final Activity activity) {
		if (!GodSDK.getInstance().isInitSuccess()) {
			return null;
		}
		for (String loginTag : getSupportLoginTagsMap().keySet()) {
			try {
				SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
				Object targetPlugin = plugin.getPluginByType(getPluginType());
				if ((Boolean) ReflectUtils.invokeMethod(
						ACCOUNT_PLUGIN_PROTOCOL, "isLogined",
						new Class[] { Activity.class }, targetPlugin,
						new Object[] { activity })) {
					return loginTag;
				}
			} catch (Exception e) {
				mDebug.e("GodSDKAccount.isLogined Exception", e);
			}
		}
		return null;
	}

	@Override
	public String getUserId(final Activity activity, String loginTag) {
		if (!GodSDK.getInstance().isInitSuccess()) {
			return null;
		}
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (String) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"getUserID", new Class[] { Activity.class }, targetPlugin,
					new Object[] { activity });
		} catch (Exception e) {
			mDebug.e("GodSDKAccount.getUserId Exception", e);
		}
		return null;
	}

	@Override
	public boolean isSupportSwitchAccount() {
		String defaultLoginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(defaultLoginTag)) {
			return false;
		}
		return isSupportSwitchAccount(defaultLoginTag);
	}

	@Override
	public boolean isSupportSwitchAccount(String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (Boolean) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"isSupportSwitchAccount", null, targetPlugin, null);
		} catch (Exception e) {
			mDebug.e("isSupportSwitchAccount loginTag == " + loginTag + " Exception", e);
		}
		return false;
	}

	@Override
	public void requestSwitchAccount(final Activity activity,final String loginTag) {
		mDebug.i("GodSDKAccount.requestSwitchAccount");
		// This not-initialised notice is delivered directly on the calling thread rather than
		// posted, and execution continues past it.
		if (!GodSDK.getInstance().isInitSuccess()) {
			if (mAccountListener != null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(10500);
				status.setSubStatus(-4);
				status.setMsg("请求切换账号时GodSDK未初始化");
				mAccountListener.onSwitchAccountFailed(status, loginTag);
			}
		}
		// When GodSDK is uninitialised, isLogined returns false, so control goes to requestLogin.
		if (isLogined(activity, loginTag)) {
			try {
				SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
				Object targetPlugin = plugin.getPluginByType(getPluginType());
				ReflectUtils
				.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL, "switchAccount",
						new Class[] { Activity.class,
								AccountListener.class },
								targetPlugin, new Object[] {activity,mAccountListener});
			} catch (Exception e) {
				mDebug.e("requestSwitchAccount Exception ", e);
				if (mAccountListener != null) {
					GodSDK.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							CallbackStatus status = CallbackStatus.obtain();
							status.setMainStatus(10500);
							status.setSubStatus(-2);
							status.setMsg("请求切换账号发生异常");
							mAccountListener.onSwitchAccountFailed(status, loginTag);
						}
					});
				}
			}
		} else {
			requestLogin(activity,loginTag);
		}
	}

	@Override
	public void requestSwitchAccount(Activity activity) {
		String loginTag = isLogined(activity);
		if (TextUtils.isEmpty(loginTag)) {
			requestLogin(activity);
			return;
		}
		requestSwitchAccount(activity, loginTag);
	}

	@Override
	public void setAccountListener(AccountListener listener) {
		// Replaces the listener for all later requests; requests made while it is null give no
		// callbacks from this class.
		mAccountListener = listener;
	}

	/**
	 * Package-private so other core classes can reach the same listener.
	 */
	AccountListener getAccountListener() {
		return mAccountListener;
	}

	/**
	 * 设置调试状态。
	 * 
	 * @param debugMode
	 *            是否为调试状态。 true:调试状态； false:非调试状态。
	 */
	@Override
	public void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	/**
	 * 获取调试状态。
	 * 
	 * @return 当前调试状态。 true:调试状态；false:非调试状态。
	 */
	@Override
	public boolean getDebugMode() {
		return mDebugMode;
	}

	@Override
	public PluginType getPluginType() {
		// Used both to pick the account sub-plugin from a plugin object and as the bit mask when
		// building the priority list.
		return PluginType.ACCOUNT;
	}

	@Override
	public Set<String> getSupportLoginTags() {
		// Returns the key set of the lazily built map, so the first call triggers plugin
		// discovery.
		return getSupportLoginTagsMap().keySet();
	}
	
	private Map<String, String> getSupportLoginTagsMap() {
		if (mSupportingLoginTagsMap == null) {
			initSupportingLoginTags();
		}
		return mSupportingLoginTagsMap;
	}

	/**
	 * The synchronized recheck keeps two callers from both building the map. Plugins whose tag
	 * lookup fails are skipped. A repeated tag overwrites the earlier entry, so the last class
	 * listed wins. If listing the plugins throws, the map keeps whatever was added before that
	 * point.
	 */
	private synchronized void initSupportingLoginTags() {
		if (mSupportingLoginTagsMap == null) {
			mSupportingLoginTagsMap = new HashMap<String, String>();
			try {
				for (GodSDKConfigParser.Plugin plugin : GodSDK.getInstance()
						.getPluginListByType(this)) {
					String className = plugin.getClassName();
					String loginTag = getLoginTagByClassName(className);
					if (loginTag != null) {
						mSupportingLoginTagsMap.put(loginTag, className);
					}
				}
			} catch (Exception e) {
				mDebug.e("initSupporingLoginTags Exception", e);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private String getLoginTagByClassName(String className) {
		try {
			SDKPluginProtocol plugin = GodSDK.getInstance()
					.getPluginObjectByClassName(className);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (String) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"getLoginTag", null, targetPlugin, null);
		} catch (Exception e) {
			mDebug.e("getLoginTagByClassName Exception", e);
		}
		return null;
	}

	private SDKPluginProtocol getPluginObjectByLoginTag(String loginTag)
			throws Exception {
		// A tag missing from the map yields a null class name, which is passed on to GodSDK;
		// callers catch any exception that follows.
		String className = getSupportLoginTagsMap().get(loginTag);
		return GodSDK.getInstance().getPluginObjectByClassName(className);
	}

	@Override
	public String getDefaultLoginTag() {
		if (mLoginTagPriorityList == null) {
			initDefaultLoginTagPriorityList();
		}
		mDebug.i("getDefaultLoginTag mLoginTagPriorityList == " + mLoginTagPriorityList);
		if (mLoginTagPriorityList != null && mLoginTagPriorityList.size() > 0) {
			return mLoginTagPriorityList.get(0);
		}
		return null;
	}
	
	/**
	 * Walks the full plugin list in config order, so the first account plugin listed becomes the
	 * default. Each plugin's type string is parsed as an int bit set and kept when it contains
	 * every bit of ACCOUNT's type. For example, if getType() were 2, a type of 3 passes (3 & 2 ==
	 * 2) and a type of 1 does not.
	 */
	private synchronized void initDefaultLoginTagPriorityList() {
		if (mLoginTagPriorityList == null) {
			mLoginTagPriorityList = new ArrayList<String>();
		}
		List<GodSDKConfigParser.Plugin> godSDKPlugins = GodSDK.getInstance().getPluginList();
		try {
			int type = 0;
			for (GodSDKConfigParser.Plugin godSDKPlugin : godSDKPlugins) {
				try {
					type = Integer.valueOf(godSDKPlugin.getPluginType());
					int currType = getPluginType().getType();
					if ((type & currType) == currType) {
						String loginTag = getLoginTagByClassName(godSDKPlugin.getClassName());
						if (!TextUtils.isEmpty(loginTag)) {
							mLoginTagPriorityList.add(loginTag);
						}
					}
				} catch (NumberFormatException e) {
					// A non-numeric type string skips only that plugin; the loop goes on.
					mDebug.e("Plugin Type NumberFormatException plugin.getPluginType() = " + godSDKPlugin.getPluginType(), e);
				}
				
			}
		} catch (Exception e) {
			mDebug.e("initDefaultLoginTagPriorityList Exception", e);
		}
	}

	@Override
	public String getDebugTag() {
		return TAG;
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		String defaultLoginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(defaultLoginTag)) {
			return false;
		}
		return isSupportMethod(defaultLoginTag, methodName);
	}

	@Override
	public boolean isSupportMethod(String loginTag, String methodName) {
		try {
			String className = getSupportLoginTagsMap().get(loginTag);
			SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			String name = targetPlugin.getClass().getName();
			mDebug.i("isSupportMethod className == " + name + " isLocalClass == "
					+ targetPlugin.getClass().isLocalClass() + ", isMemberClass == "
					+ targetPlugin.getClass().isMemberClass());
			java.lang.reflect.Method method = ReflectUtils.getMethod(name, methodName, new Class[] {Map.class, SpecialMethodListener.class});
			return method != null;
		} catch (Exception e) {
			mDebug.e("isSupportMethod Exception", e);
		}
		return false;
	}

	@Override
	public Object callSpecialMethod(String methodName, Map param,
			SpecialMethodListener listener) {
		String defaultLoginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(defaultLoginTag)) {
			return null;
		}
		return callSpecialMethod(defaultLoginTag, methodName, param, listener);
	}

	@Override
	public Object callSpecialMethod(String loginTag, String methodName,
			Map param, final SpecialMethodListener listener) {
		try {
			String className = getSupportLoginTagsMap().get(loginTag);
			SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return ReflectUtils.invokeMethod(targetPlugin.getClass().getName(),
					methodName, new Class[] { Map.class, SpecialMethodListener.class }, targetPlugin,
                    new Object[] { param, listener });
		} catch (Exception e) {
			mDebug.e("callSpecialMethod " + methodName + "Exception", e);
			if (listener != null) {
				GodSDK.runOnMainThread(new Runnable() {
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
		return null;
	}

	@Override
	public boolean isSupportLogout() {
		String defaultLoginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(defaultLoginTag)) {
			return false;
		}
		return isSupportLogout(defaultLoginTag);
	}

	@Override
	public boolean isSupportLogout(String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (Boolean) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"isSupportLogout", null, targetPlugin, null);
		} catch (Exception e) {
			mDebug.e("isSupportLogout loginTag == " + loginTag + " Exception", e);
		}
		return false;
	}
	
	@Override
	public void requestLogout(Activity activity) {
		final String loginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(loginTag)) {
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10300);
						status.setSubStatus(-1);
						status.setMsg("没有相应的LoginTag");
						mAccountListener.onLogoutFailed(status, null);
					}
				});
			}
		} else {
			requestLogout(activity, loginTag);
		}
	}
	
	@Override
	public void requestLogout(final Activity activity, final String loginTag) {
		if (!isLogined(activity, loginTag)) {
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10200);
						status.setSubStatus(-3);
						status.setMsg("请求登出时并未登录");
						mAccountListener.onLogoutSuccess(status, loginTag);
					}
				});
			}
			return;
		}
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			// On a successful invoke the plugin reports the logout result through the shared
			// listener.
			ReflectUtils
			.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL, "logout",
					new Class[] { Activity.class,
							AccountListener.class },
							targetPlugin, new Object[] {activity,mAccountListener});
		} catch (Exception e) {
			mDebug.e("requestLogout " + loginTag + " Exception ", e);
			if (mAccountListener != null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(10300);
						status.setSubStatus(-2);
						status.setMsg("请求退出发生异常");
						mAccountListener.onLogoutFailed(status, loginTag);
					}
				});
			}
		}
	}

	@Override
	public boolean isFloatViewRequired() {
		String defaultLoginTag = getDefaultLoginTag();
		if (TextUtils.isEmpty(defaultLoginTag)) {
			return false;
		}
		return isFloatViewRequired(defaultLoginTag);
	}

	@Override
	public boolean isFloatViewRequired(String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			return (Boolean) ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"isFloatViewRequired", null, targetPlugin, null);
		} catch (Exception e) {
			mDebug.e("isFloatViewRequired " + loginTag + " Exception ", e);
		}
		return false;
	}

	@Override
	public void showFloatView(Activity activity) {
		String defaultLoginTag = getDefaultLoginTag();
		showFloatView(activity, defaultLoginTag);
	}

	@Override
	public void showFloatView(Activity activity, String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"showFloatView", new Class[] { Activity.class }, targetPlugin,
					new Object[] { activity });
		} catch (Exception e) {
			mDebug.e("showFloatView " + loginTag + " Exception ", e);
		}
	}

	@Override
	public void hideFloatView(Activity activity) {
		// Also passes a possibly null default tag straight through; failures are only logged by
		// the tag overload.
		String loginTag = getDefaultLoginTag();
		hideFloatView(activity,loginTag);
	}

	@Override
	public void hideFloatView(Activity activity, String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			ReflectUtils.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL,
					"hideFloatView", new Class[] { Activity.class }, targetPlugin,
					new Object[] { activity });
		} catch (Exception e) {
			mDebug.e("hideFloatView " + loginTag + " Exception ", e);
		}
	}

	@Override
	public String getAccessToken(Activity activity) {
		return getAccessToken(activity, getDefaultLoginTag());
	}

	@Override
	public String getAccessToken(Activity activity, String loginTag) {
		try {
			SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			if (isSupportAppointMethod("getAccessToken", loginTag)) {
				return (String) ReflectUtils.invokeMethod(targetPlugin.getClass(),
						"getAccessToken", new Class[] { Activity.class }, targetPlugin,
						new Object[] { activity });
			} else {
				String methodName = findAppropriateMethodName("getAccessToken", loginTag);
				if (isSupportMethod(loginTag, methodName)) {
					Map<String,Object> param = new HashMap<String, Object>();
					// The key "Activity" is how the fallback method receives the activity, since
					// the special-method signature has no Activity parameter.
					param.put("Activity", activity);
					return (String) ReflectUtils
							.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL, methodName, new Class[] {
									Map.class, SpecialMethodListener.class }, targetPlugin, new Object[] {
															param, null });
				}
			}
		} catch (Exception e) {
			mDebug.e("getAccessToken " + loginTag + " Exception ", e);
		}
		return null;
	}

	@Override
	public Map<String, Object> getLoginExtraInfos(Activity activity) {
		String loginTag = isLogined(activity);
		if (TextUtils.isEmpty(loginTag)) {
			requestLogin(activity);
			return null;
		}
		return getLoginExtraInfos(activity, loginTag);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> getLoginExtraInfos(Activity activity,
			String loginTag) {
		if (isLogined(activity, loginTag)) {
			try {
				SDKPluginProtocol plugin = getPluginObjectByLoginTag(loginTag);
				Object targetPlugin = plugin.getPluginByType(getPluginType());
				if (isSupportAppointMethod("getLoginExtraInfos", loginTag)) {
					return (Map) ReflectUtils.invokeMethod(targetPlugin.getClass(),
							"getLoginExtraInfos", new Class[] { Activity.class }, targetPlugin,
							new Object[] { activity });
				} else {
					String methodName = findAppropriateMethodName("getLoginExtraInfos", loginTag);
					if (isSupportMethod(loginTag, methodName)) {
						Map<String,Object> param = new HashMap<String, Object>();
						param.put("Activity", activity);
						return (Map) ReflectUtils
								.invokeMethod(ACCOUNT_PLUGIN_PROTOCOL, methodName, new Class[] {
										Map.class, SpecialMethodListener.class }, targetPlugin, new Object[] {
																param, null });
					}
				}
			} catch (Exception e) {
				mDebug.e("getLoginExtraInfos " + loginTag + " Exception ",
						e);
			}
		}
		return null;
	}

	/**
	 * Looks on the concrete sub-plugin class for the named method taking one Activity; any
	 * failure, including an unknown tag, gives false, which sends callers to the adapter route.
	 */
	private boolean isSupportAppointMethod(String methodName, String loginTag) {
		try {
			String className = getSupportLoginTagsMap().get(loginTag);
			SDKPluginProtocol plugin = GodSDK.getInstance()
					.getPluginObjectByClassName(className);
			Object targetPlugin = plugin.getPluginByType(getPluginType());
			String name = targetPlugin.getClass().getName();
			mDebug.i("isSupportAppointMethod className == " + name + " isLocalClass == "
					+ targetPlugin.getClass().isLocalClass() + ", isMemberClass == "
					+ targetPlugin.getClass().isMemberClass());
			java.lang.reflect.Method method = ReflectUtils.getMethod(name, methodName, new Class[] { Activity.class });
			return method != null;
		} catch (Exception e) {
			mDebug.e("isSupportAppointMethod Exception", e);
		}
		return false;
	}

	private String findAppropriateMethodName(String methodName, String loginTag) {
		// The name returned here is only used if isSupportMethod confirms the plugin has it with
		// the special-method signature.
		return AppropriateMethodNameAdapter.getSuitableMethod(methodName, loginTag);
	}
}
