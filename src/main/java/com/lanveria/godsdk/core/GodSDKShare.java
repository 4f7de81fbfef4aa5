/*
 * GodSDKShare is a single shared object that sends share, authorize, user-info, friend-list and
 * follow requests to share plugins, chosen by a channel tag. Each public operation has a JSON
 * overload that reads "ShareChannel" and passes it to the explicit overload. That overload checks
 * that GodSDK is initialized and then calls a private request method. The request method maps the
 * tag to a plugin class name through a lazily built map, gets that plugin's SHARE object, and
 * reflectively calls the same-named SharePluginProtocol method, passing the current share
 * listener. Errors go back through the listener's onError with a status and an action code.
 * Special methods are found on the plugin's concrete class, on the default channel unless a tag is
 * given.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKShare implements ISharePlugin{
	private static final String TAG="GodSDKShare";
	/**
	 * Share operations look up their methods on this interface, while special methods are looked
	 * up on the plugin's concrete class.
	 */
	private static final Class SHARE_PLUGIN_PROTOCOL = SharePluginProtocol.class;
	/**
	 * These action codes are the third argument of every onError call below and tell the listener
	 * which operation failed. No codes are defined for 3 or 4.
	 */
	public static final int ACTION_AUTHORIZING = 1;							// 授权
	public static final int ACTION_GETTING_FRIEND_LIST = 2;					// 获取好友列表
	public static final int ACTION_SENDING_DIRECT_MESSAGE = 5;				// 发送消息
	public static final int ACTION_FOLLOWING_USER = 6;						// 关注好友
	public static final int ACTION_TIMELINE = 7;							// 访问时间线信息
	public static final int ACTION_USER_INFOR = 8;						// 获取用户信息
	public static final int ACTION_SHARE = 9;							// 分享
	/**
	 * 分享监听器
	 */
	private ShareListener mShareListener = null;

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static GodSDKShare instance = null;
	/**
	 * 默认分享方式的优先级列表
	 */
	private List<String> mShareChannelPriorityList;

	/**
	 * The unsynchronized null check lets callers skip the lock once the instance exists. syncInit
	 * checks again under the lock, so two threads racing here still create only one object.
	 */
	public static GodSDKShare getInstance(){
		if (instance == null) {
			syncInit();
		}
		return instance;
	}
	private static synchronized void syncInit(){
		if (instance == null) instance = new GodSDKShare();
	}
	private GodSDKShare(){}
	/**
	 * 调用此接口以请求sdk的分享功能
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 分享参数
	 * @param shareChannel 分享方式
	 */
	public void share(Activity activity, String params, final String shareChannel) {
		mDebug.i("GodSDKShare.share parmas == "+params +", ShareChannel = "+shareChannel);
		// When GodSDK is not initialized, no plugin is resolved. The listener gets main status
		// 70200 and sub status -4, posted to the main thread.
		if(!GodSDK.getInstance().isInitSuccess()){
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(70200);
						status.setSubStatus(-4);
						status.setMsg("分享失败，GodSDK未初始化");
						mShareListener.onError(status, shareChannel, ACTION_SHARE);
					}
				});
			}
			// Without this return, the request would go on to look up a plugin before
			// initialization.
			return;
		}
		// The private request methods take the channel before the params, the reverse of this
		// method's parameter order.
		requestShare(activity, shareChannel, params);
	}
	/**
	 * 调用此接口以请求sdk的分享功能
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 分享参数(JSON)，需包含ShareChannel字段
	 */
	public void share(Activity activity, String params) {
		try {
			JSONObject jo = new JSONObject(params);
			// getString throws JSONException both when params is not valid JSON and when the key
			// is absent, so both cases land in the catch below.
			String shareChannel= jo.getString("ShareChannel");
			share(activity, params, shareChannel);
		} catch (JSONException e) {
			// Unlike the other error paths, this one calls the listener synchronously on the
			// caller's thread. It passes a null channel because none could be read.
			if (mShareListener!=null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(-2);
				status.setSubStatus(-2);
				status.setMsg("分享参数异常，没有ShareChannel字段");
				mShareListener.onError(status, null, ACTION_SHARE);
			}
		}
	}
	private void requestShare(final Activity activity,final String shareChannel,final String params){
		try {
			// An unknown tag yields a null class name. Whatever that causes here or in the next
			// call is caught below and reported as a request failure.
			SDKPluginProtocol protocolInstance = getPluginObjectByShareChannel(shareChannel);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			// The listener passed to the plugin is whatever mShareListener holds at this moment,
			// so a later setShareListener does not redirect this call's plugin callbacks.
			ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"share", new Class[] {Activity.class, String.class, ShareListener.class},
					pluginInstance,new Object[] {activity, params ,mShareListener});
		} catch (Exception e) {
			mDebug.e("GodSDKShare.share Exception", e);
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						// The exception path reports main status -2 and sub status 70200, the
						// reverse of the pair used for the init failure. Listeners telling them
						// apart must check both fields.
						status.setMainStatus(-2);
						status.setSubStatus(70200);
						status.setMsg("请求分享异常");
						mShareListener.onError(status, shareChannel, ACTION_SHARE);
					}
				});
			}
		}
	}
	/**
	 * 调用此接口请求sdk的授权功能。
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 授权参数
	 * @param shareChannel  分享方式 
	 */
	public void authorize(Activity activity, String params, final String shareChannel) {
		mDebug.i("GodSDKShare.authorize parmas == "+params +", ShareChannel = "+shareChannel);
		// Same init guard as share. The failure carries ACTION_AUTHORIZING so the listener can
		// tell it from a share failure.
		if(!GodSDK.getInstance().isInitSuccess()){
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(70200);
						status.setSubStatus(-4);
						status.setMsg("授权失败，GodSDK未初始化");
						mShareListener.onError(status, shareChannel, ACTION_AUTHORIZING);
					}
				});
			}
			return;
		}
		requestAuthorize(activity, shareChannel, params);
	}
	/**
	 * 调用此接口请求sdk的授权功能。
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 授权参数(JSON)，需包含ShareChannel字段
	 */
	public void authorize(Activity activity, String params) {
		try {
			JSONObject jo = new JSONObject(params);
			final String shareChannel= jo.getString("ShareChannel");
			// If GodSDK is uninitialized, this call reports the error itself; the JSON catch here
			// handles only parsing.
			authorize(activity, params, shareChannel);
		} catch (JSONException e) {
			if (mShareListener!=null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(-2);
				status.setSubStatus(-2);
				status.setMsg("授权参数异常，没有ShareChannel字段");
				mShareListener.onError(status, null, ACTION_AUTHORIZING);
			}
		}
	}
	private void requestAuthorize(final Activity activity,final String shareChannel,final String params){
		try {
			SDKPluginProtocol protocolInstance = getPluginObjectByShareChannel(shareChannel);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			// Calls authorize on the plugin with the same argument shape as share: activity, raw
			// params string and listener.
			ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"authorize", new Class[] {Activity.class, String.class, ShareListener.class},
					pluginInstance,new Object[] {activity, params ,mShareListener});
		} catch (Exception e) {
			mDebug.e("GodSDKShare.authorize Exception", e);
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(70200);
						status.setMsg("请求授权异常");
						mShareListener.onError(status, shareChannel, ACTION_AUTHORIZING);
					}
				});
			}
		}
	}
	/**
	 * 调用此接口获取用户基本信息<br>
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 请求参数
	 * @param shareChannel 分享方式
	 * @return 插件返回的用户基本信息，异常时为null
	 */
	public Map<String,Object> getUserInfo(Activity activity, String params, final String shareChannel) {
		mDebug.i("GodSDKShare.getUserInfo parmas == "+params +", ShareChannel = "+shareChannel);
		if(!GodSDK.getInstance().isInitSuccess()){
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(70200);
						status.setSubStatus(-4);
						status.setMsg("获取用户资料失败，GodSDK未初始化");
						mShareListener.onError(status, shareChannel, ACTION_USER_INFOR);
					}
				});
			}
			// The caller gets null both here and on the exception path, so null alone does not say
			// which failure happened.
			return null;
		}
		// Returns the plugin's getUserInfo result directly, which can itself be null.
		return requestGetUserInfo(activity, shareChannel, params);
	}
	/**
	 * 调用此接口获取用户基本信息
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 请求参数(JSON)，需包含ShareChannel字段
	 * @return 始终为null
	 */
	public Map<String,Object> getUserInfo(Activity activity, String params) {
		try {
			JSONObject jo = new JSONObject(params);
			// The map returned by the three-argument overload is thrown away, so callers that need
			// it must use that overload.
			this.getUserInfo(activity, params, jo.getString("ShareChannel"));
		} catch (JSONException e) {
			if (mShareListener!=null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(-2);
				status.setSubStatus(-2);
				status.setMsg("获取用户资料参数异常，没有ShareChannel字段");
				mShareListener.onError(status, null, ACTION_USER_INFOR);
			}
		}
		// This overload returns null on success as well as on a parse error.
		return null;
	}
	private Map<String, Object> requestGetUserInfo(final Activity activity,final String shareChannel,final String params){
		try {
			SDKPluginProtocol protocolInstance = getPluginObjectByShareChannel(shareChannel);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			// The cast is unchecked. A plugin that returns something other than a Map raises
			// ClassCastException here, which the catch below logs and reports to the listener.
			return ((Map<String, Object>)ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"getUserInfo", new Class[] {Activity.class, String.class, ShareListener.class},
					pluginInstance,new Object[] {activity, params ,mShareListener}));
		} catch (Exception e) {
			mDebug.e("GodSDKShare.getUserInfo Exception", e);
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(70200);
						status.setMsg("请求获取用户资料异常");
						mShareListener.onError(status, shareChannel, ACTION_USER_INFOR);
					}
				});
			}
			return null;
		}
	}
	/**
	 * 调用此接口获取用户好友或关注列表。<br>
	 * 
	 * @param activity 调用活动的Activity的引用
	 * @param params 请求参数
	 * @param shareChannel 分享方式
	 */
	public void listFriend(Activity activity, String params, final String shareChannel) {
		mDebug.i("GodSDKShare.listFriend parmas == "+params +", ShareChannel = "+shareChannel);
		// Same init guard, tagged with ACTION_GETTING_FRIEND_LIST.
		if(!GodSDK.getInstance().isInitSuccess()){
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(70200);
						status.setSubStatus(-4);
						status.setMsg("获取好友或关注列表失败，GodSDK未初始化");
						mShareListener.onError(status, shareChannel, ACTION_GETTING_FRIEND_LIST);
					}
				});
			}
			return;
		}
		requestListFriend(activity, shareChannel, params);
	}
	/**
	 * 调用此接口获取用户好友或关注列表。<br>
	 * 
	 * @param activity 调用活动的Activity引用
	 * @param params 请求参数(JSON)，需包含ShareChannel字段
	 */
	public void listFriend(Activity activity, String params) {
		try {
			JSONObject jo = new JSONObject(params);
			// The parsed channel and the raw params string are both passed on; the plugin receives
			// the full JSON, including the ShareChannel field.
			listFriend(activity, params, jo.getString("ShareChannel"));
		} catch (JSONException e) {
			if (mShareListener!=null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(-2);
				status.setSubStatus(-2);
				status.setMsg("获取好友或关注列表异常，没有ShareChannel字段");
				mShareListener.onError(status, null, ACTION_GETTING_FRIEND_LIST);
			}
		}
	}
	private void requestListFriend(final Activity activity,final String shareChannel,final String params){
		try {
			SDKPluginProtocol protocolInstance = getPluginObjectByShareChannel(shareChannel);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			// Any exception from the lookup or from the reflective listFriend call leads to the
			// main-thread error below.
			ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"listFriend", new Class[] {Activity.class, String.class, ShareListener.class},
					pluginInstance,new Object[] {activity, params ,mShareListener});
		} catch (Exception e) {
			mDebug.e("GodSDKShare.listFriend Exception", e);
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(70200);
						status.setMsg("获取好友或关注列表异常");
						mShareListener.onError(status, shareChannel, ACTION_GETTING_FRIEND_LIST);
					}
				});
			}
		}
	}
	/**
	 * 调用此接口关注好友。<br>
	 * 
	 * @param activity  调用活动的Activity的引用
	 * @param params 请求参数
	 * @param shareChannel 分享方式
	 */
	public void followFriend(Activity activity, String params, final String shareChannel) {
		mDebug.i("GodSDKShare.followFriend parmas == "+params +", ShareChannel = "+shareChannel);
		// Same init guard, tagged with ACTION_FOLLOWING_USER.
		if(!GodSDK.getInstance().isInitSuccess()){
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(70200);
						status.setSubStatus(-4);
						status.setMsg("关注好友表失败，GodSDK未初始化");
						mShareListener.onError(status, shareChannel, ACTION_FOLLOWING_USER);
					}
				});
			}
			return;
		}
		requestFollowFriend(activity, shareChannel, params);
	}
	/**
	 * 调用此接口关注好友。<br>
	 * 
	 * @param activity  调用活动的Activity的引用
	 * @param params 请求参数(JSON)，需包含ShareChannel字段
	 */
	public void followFriend(Activity activity, String params) {
		try {
			JSONObject jo = new JSONObject(params);
			followFriend(activity, params, jo.getString("ShareChannel"));
		} catch (JSONException e) {
			if (mShareListener!=null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(-2);
				status.setSubStatus(-2);
				status.setMsg("关注好友异常，没有ShareChannel字段");
				mShareListener.onError(status, null, ACTION_FOLLOWING_USER);
			}
		}
	}
	private void requestFollowFriend(final Activity activity,final String shareChannel,final String params){
		try {
			SDKPluginProtocol protocolInstance = getPluginObjectByShareChannel(shareChannel);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			// followFriend is called with the same three-argument signature as the other share
			// operations.
			ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"followFriend", new Class[] {Activity.class, String.class, ShareListener.class},
					pluginInstance,new Object[] {activity, params ,mShareListener});
		} catch (Exception e) {
			mDebug.e("GodSDKShare.followFriend Exception", e);
			if (mShareListener!=null) {
				GodSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(70200);
						status.setMsg("关注好友异常");
						mShareListener.onError(status, shareChannel, ACTION_FOLLOWING_USER);
					}
				});
			}
		}
	}
	/**
	 * 设置分享监听器
	 */
	public void setShareListener(ShareListener listener) {
		// Every operation reads this field when it runs. With null, failures are only logged or
		// silently skipped.
		mShareListener = listener;
	}
	public ShareListener getShareListener(){
		return mShareListener;
	}
	/**
	 * Maps each channel tag to the plugin class name that serves it. It is built once and never
	 * rebuilt.
	 */
	private Map<String, String> mSupportingShareChannelsMap;
	@Override
	public Set<String> getSupportingShareChannels() {
		// Returns the map's own key set, which is built on first use.
		return getSupportingShareChannelsMap().keySet();
	}
	private Map<String, String> getSupportingShareChannelsMap(){
		// Checks again inside the synchronized init so that concurrent first calls fill the map
		// only once.
		if (mSupportingShareChannelsMap == null) {
			initSupporingShareChannels();
		}
		return mSupportingShareChannelsMap;
	}
	private synchronized void initSupporingShareChannels(){
		if (mSupportingShareChannelsMap == null) {
			mSupportingShareChannelsMap = new HashMap<String, String>();// ShareChannel --> ClassName
			try {
				// The map is filled from the plugins GodSDK lists for this facade, in list order.
				List<GodSDKConfigParser.Plugin> list = GodSDK.getInstance().getPluginListByType(this);
				for (GodSDKConfigParser.Plugin plugin : list) {
					String className = plugin.getClassName(); // 包名+类名
					String shareChannel = getShareChannelByClassName(className);
					// getShareChannelByClassName returns null when the plugin call fails, so null
					// is kept here instead of trimmed.
					shareChannel = shareChannel == null ? null : shareChannel.trim();
					if (!TextUtils.isEmpty(shareChannel)) {
						// One plugin can claim several tags. For example, "alpha;beta" or
						// "alpha_beta" gives the tags alpha and beta, both mapped to the same
						// class. If two plugins claim the same tag, the later one replaces the
						// earlier in the map.
						String[] shareChannelTags = shareChannel.split("[,_\\-;]");//允许多种分割符
						for (String shareChannelTag : shareChannelTags) {
							// Adjacent separators, as in "a,,b", produce empty pieces, which are
							// skipped.
							if (!TextUtils.isEmpty(shareChannelTag)) {
								mSupportingShareChannelsMap.put(shareChannelTag, className);
							}
						}
					}
				}
			} catch (Exception e) {
				// The map is already non-null here, so after a failure it stays partly filled and
				// is not rebuilt.
				mDebug.e("initSupporingShareChannelTags Exception", e);
			}
		}		
	}
	/**
	 * Asks the plugin's SHARE object for its channel string through the no-argument
	 * getShareChannel method, and returns null on any exception.
	 */
	private String getShareChannelByClassName(String className){
		try {
			SDKPluginProtocol protocolInstance =GodSDK.getInstance().getPluginObjectByClassName(className);
			Object pluginInstance = protocolInstance.getPluginByType(PluginType.SHARE);
			return (String)ReflectUtils.invokeMethod(SHARE_PLUGIN_PROTOCOL,
					"getShareChannel", null,pluginInstance,null);
		} catch (Exception e) {
			mDebug.e("getShareChannelByClassName Exception", e);
		}
		return null;
	}
	/**
	 * Exceptions are not caught here; they reach the calling request method's catch.
	 */
	private SDKPluginProtocol getPluginObjectByShareChannel(String shareChannelTag) throws Exception{
		Map<String, String> map =getSupportingShareChannelsMap();
		String className = map.get(shareChannelTag);
		return GodSDK.getInstance().getPluginObjectByClassName(className);
	}
	@Override
	public String getDefaultShareChannel() {
		// The priority list is built lazily on the first call. Its first entry is the default
		// channel.
		if (mShareChannelPriorityList == null) {
			initDefaultShareChannelPriorityList();
		}
		mDebug.i("getDefaultShareChannelTag mShareChannelPriorityList == "+mShareChannelPriorityList);
		if (mShareChannelPriorityList != null && mShareChannelPriorityList.size()>0) {
			// The first tag of the first matching plugin wins. If the first such plugin reports
			// "alpha;beta", the default is alpha.
			return mShareChannelPriorityList.get(0);
		}else {
			return null;
		}
	}
	/**
	 * Channels are appended in GodSDK.getPluginList order, which is what gives the list its
	 * priority.
	 */
	private synchronized void initDefaultShareChannelPriorityList(){
		if (mShareChannelPriorityList == null) {
			mShareChannelPriorityList = new ArrayList<String>();
		}
		List<GodSDKConfigParser.Plugin> list = GodSDK.getInstance().getPluginList();
		try {
			for (GodSDKConfigParser.Plugin plugin : list) {
				int type;
				try {
					// A plugin type that is not a number throws NumberFormatException. That plugin
					// is logged and skipped, and the loop goes on.
					type = Integer.valueOf(plugin.getPluginType());
					int supportTagValue = getPluginType().getType();
					// The plugin type is treated as a bit set, and every bit of the SHARE value
					// must be present. If SHARE were 4, type 6 would pass (6&4=4) and type 2 would
					// not (2&4=0).
					if ((type & supportTagValue) == supportTagValue) {
						String shareChannel = getShareChannelByClassName(plugin.getClassName());// 包名+类名
						shareChannel = shareChannel == null ? null : shareChannel.trim();
						if (!TextUtils.isEmpty(shareChannel)) {
							// Uses the same separators and empty-piece rule as the channel map, so
							// both collections hold the same tags.
							String[] shareChannelTags = shareChannel.split("[,_\\-;]");
							for (String shareChannelTag: shareChannelTags) {
								if (!TextUtils.isEmpty(shareChannelTag)) {
									mShareChannelPriorityList.add(shareChannelTag);
								}
							}
						}
						mDebug.i("initDefaultShareChannelPriorityList ShareChannels list="+Arrays.asList(mShareChannelPriorityList));
					}
				} catch (NumberFormatException e) {
					mDebug.e("initDefaultShareChannelPriorityList Plugin Type NumberFormatException plugin.getPluginType() = "+plugin.getPluginType(), e);
				}
				
			}
		} catch (Exception e) {
			mDebug.e("initDefaultShareChannelPriorityList Exception", e);
		}
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		// With no default channel, the answer is false without any reflection.
		String shareChannelTag = getDefaultShareChannel();
		if (TextUtils.isEmpty(shareChannelTag)) {
			return false;
		}else {
			return isSupportMethod(shareChannelTag, methodName);
		}
	}

	@Override
	public boolean isSupportMethod(String shareChannelTag, String methodName) {
		try {
			Map<String, String> map = getSupportingShareChannelsMap();
			// An unknown tag makes the lookup or the getClass call below fail, and the catch turns
			// that into false.
			String className = map.get(shareChannelTag);
			SDKPluginProtocol protocolInstance = GodSDK.getInstance().getPluginObjectByClassName(className);
			Object obj = protocolInstance.getPluginByType(PluginType.SHARE);
			String pluginClassName = obj.getClass().getName();
			mDebug.i("isSupportMethod className == "+pluginClassName+
					" isLocalClass == "+obj.getClass().isLocalClass()+", isMemberClass == "+obj.getClass().isMemberClass());
			// Looks for a method with this name that takes exactly (Map, SpecialMethodListener) on
			// the plugin's concrete class. A non-null result means supported.
			Method method = ReflectUtils.getMethod(pluginClassName,
					methodName,new Class[]{Map.class,SpecialMethodListener.class});
			if (method!=null) {
				return true;
			}
		} catch (Exception e) {
			mDebug.e("isSupportMethod Exception", e);
		} 
		return false;
	}

	@Override
	public Object callSpecialMethod(String methodName, Map parameter,
			SpecialMethodListener listener) {
		// With no default channel, this returns null and the listener is not told.
		String shareChannelTag = getDefaultShareChannel();
		if (TextUtils.isEmpty(shareChannelTag)) {
			return null;
		}else {
			return callSpecialMethod(shareChannelTag, methodName, parameter, listener);
		}
	}

	@Override
	public Object callSpecialMethod(String shareChannelTag, String methodName,
			final Map parameter,final SpecialMethodListener listener) {
		try {
			Map<String, String> map = getSupportingShareChannelsMap();
			String className = map.get(shareChannelTag);
			SDKPluginProtocol protocolInstance =GodSDK.getInstance().getPluginObjectByClassName(className);
			Object obj = protocolInstance.getPluginByType(PluginType.SHARE);
			String pluginClassName = obj.getClass().getName();
			// Invokes the special method on the concrete plugin object and returns whatever it
			// returns, which can be null.
			return ReflectUtils.invokeMethod(pluginClassName,
					methodName,new Class[]{Map.class,SpecialMethodListener.class},obj, new Object[]{parameter, listener});
		} catch (Exception e) {
			mDebug.e("callSpecialMethod "+methodName+"Exception", e);
			if (listener!=null) {
				// On failure the listener's onCallFailed gets main status 30100 and sub status -2
				// on the main thread, and the method still returns null.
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
	public PluginType getPluginType() {
		// The same value serves as the bit mask when the default-channel list is built.
		return PluginType.SHARE;
	}

	private boolean mDebugMode = false;
	/**
	 * Built from this instance and used for all logging in the class. It is set up when the object
	 * is created, before any request method can run.
	 */
	private Debug mDebug = new Debug(this);

	@Override
	public void setDebugMode(boolean isDebug) {
		// Only changes the flag that getDebugMode returns.
		mDebugMode = isDebug;
	}

	@Override
	public boolean getDebugMode() {
		return mDebugMode;
	}

	@Override
	public String getDebugTag() {
		return TAG;
	}

}
