/*
 * Routes advertising requests (preload, show, hide, points and plugin-specific calls) from the
 * game to whichever ad plugin declares the requested channel, through one lazily created shared
 * instance. Each public preload, show or hide variant fills in a missing channel (read from the
 * "AdsChannel" field of the JSON params) and a missing mode (pause), then reaches a single method
 * that checks GodSDK initialisation before a private request method invokes the plugin. The plugin
 * is resolved through a lazily built map from channel name to plugin class name, and its
 * advertising sub-plugin is called by reflection. Failures are reported as CallbackStatus objects
 * to the shared AdsListener. A separate lazily built priority list supplies the default channel
 * used by the overloads that take no channel.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AdsPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GodSDKAds类表示广告系统的代理对象，该类实现了{@link IAdsPlugin}接口定义的方法
 * 
 */
public class GodSDKAds implements IAdsPlugin
{

	/**
	 * Returned by getDebugTag.
	 */
	private static final String TAG = "GodSDKAds";

	/**
	 * Shared by every ad and points call and handed to the plugin on each request. While it is
	 * null, failures are only logged.
	 */
	private AdsListener mAdsListener = null;
	/**
	 * Maps each channel name to the class name of the plugin that declared it. It is filled once
	 * on first use and never rebuilt, even if building it failed partway.
	 */
	private Map<String, String> mSupportingAdsChannelsMap;
	/**
	 * Channels in the order plugins are listed by GodSDK. The first entry is the default channel.
	 */
	private List<String> mAdsChannelPriorityList;
	private boolean mDebugMode = false;
	private Debug mDebug = new Debug(this);
	/**
	 * Declaring type for the reflective calls that every ad plugin is expected to implement.
	 * Special methods are looked up on the plugin's concrete class instead.
	 */
	private static final Class ADS_PLUGIN_PROTOCOL = AdsPluginProtocol.class;

	/**
	 * Second null check under the class lock, so that two threads racing past the check in
	 * getInstance still create only one instance.
	 */
	private static synchronized void syncInit()
	{
		if (instance == null)
		{
			instance = new GodSDKAds();
		}
	}

	/**
	 * 获取GodSDKAds实例
	 * 
	 * @return 唯一的一个GodSDKAds实例
	 */
	public static GodSDKAds getInstance()
	{
		// Unlocked fast path. The lock is taken only while the instance may still be missing.
		if (instance == null)
		{
			syncInit();
		}
		return instance;
	}

	private static GodSDKAds instance = null;

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private GodSDKAds()
	{
	}

	/**
	 * 预加载渠道=AdsChannel的广告，此广告只作预缓存，并不展示(默认为暂停游戏)
	 */
	@Override
	public void preloadAds(Activity activity, String adsChannel, AdsType type, String params)
	{
		// Fills in pause mode and passes the explicit channel unchanged. The params string is not
		// inspected here.
		mDebug.i("GodSDKAds.preloadAds parmas == " + params + ", AdsChannel = " + adsChannel);
		preloadAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
	}
	
	/**
	 * 预加载广告，此广告只作预缓存，并不展示(默认为暂停游戏)
	 */
	@Override
	public void preloadAds(Activity activity, AdsType type, String params) {
		try {
			// params must be a JSON object with a string "AdsChannel". The whole params string is
			// still passed on to the plugin unchanged. A missing field reports -2/-2 with a null
			// channel to a set listener. That report is delivered directly on the calling thread,
			// while the other failures are posted to the main thread.
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			preloadAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}
	
	/**
	 * 预加载广告，此广告只作预缓存，并不展示
	 */
	@Override
	public void preloadAds(Activity activity, AdsType type, AdsMode mode,
			String params) {
		// Same JSON extraction and same direct -2/-2 failure report as the pause-default variant,
		// but the caller's mode is kept.
		try {
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			preloadAds(activity, adsChannel, type, mode, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}

	/**
	 * 预加载渠道=AdsChannel的广告，此广告只作预缓存，并不展示
	 */
	@Override
	public void preloadAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params)
	{
		// Every preload path ends here. Before GodSDK reports a successful init, nothing reaches a
		// plugin, and a listener receives 50800/-4 on the main thread.
		mDebug.i("GodSDKAds.preloadAds parmas == " + params + ", AdsChannel = " + adsChannel);
		if (!GodSDK.getInstance().isInitSuccess())
		{
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(50800);
						status.setSubStatus(-4);
						status.setMsg("预加载广告系统失败，GodSDK未初始化");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
			return;
		}
		requestPreloadAds(activity, adsChannel, type, mode, params);
	}

	private void requestPreloadAds(Activity activity, String adsChannel, AdsType type,  AdsMode mode, String params)
	{
		try
		{ 
			// An unknown channel gives a null class name. Whatever the lookup then throws, or a
			// NullPointerException on a null plugin, falls to the catch below.
			SDKPluginProtocol plugin = getPluginObjectByAdsChannel(adsChannel);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// The protocol method takes params before mode, unlike this class's public signatures,
			// so the argument arrays must keep this order.
			ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "preloadAds", new Class[]
			{ Activity.class, AdsType.class, String.class, AdsMode.class, AdsListener.class }, pluginObject, new Object[]
			{ activity, type, params, mode, mAdsListener });
		}
		catch (Exception e)
		{
			// Request failures use -2 as main status and 50800 as sub status, the reverse of the
			// not-initialised report.
			mDebug.e("GodSDKAds.preloadAds Exception", e);
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(50800);
						status.setMsg("请求预加载广告异常");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
		}
	}

	/**
	 * 显示渠道=AdsChannel广告 (默认为暂停游戏)
	 */
	@Override
	public void showAds(Activity activity, String adsChannel, AdsType type, String params)
	{
		mDebug.i("GodSDKAds.showAds parmas == " + params + ", AdsChannel = " + adsChannel);
		showAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
	}
	
	/**
	 * 显示广告 (默认为暂停游戏)
	 */
	@Override
	public void showAds(Activity activity, AdsType type, String params) {
		try {
			// Same channel extraction as the preload variant. A missing field is reported
			// synchronously as -2/-2 and nothing is shown.
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			showAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}
	
	/**
	 * 显示广告
	 */
	@Override
	public void showAds(Activity activity, AdsType type, AdsMode mode,
			String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			showAds(activity, adsChannel, type, mode, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}

	/**
	 * 显示渠道=AdsChannel广告
	 */
	@Override
	public void showAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params)
	{
		// Mirrors the preload entry point, with its own message, and reports 50800/-4 before init.
		mDebug.i("GodSDKAds.showAds parmas == " + params + ", AdsChannel = " + adsChannel);
		if (!GodSDK.getInstance().isInitSuccess())
		{
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(50800);
						status.setSubStatus(-4);
						status.setMsg("调用广告系统失败，GodSDK未初始化");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
			return;
		}
		requestShowAds(activity, adsChannel, type, mode, params);
	}

	private void requestShowAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params)
	{
		try
		{
			SDKPluginProtocol plugin = getPluginObjectByAdsChannel(adsChannel);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// Same signature and argument order as the preload call, only the method name differs.
			ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "showAds", new Class[]
			{ Activity.class, AdsType.class, String.class, AdsMode.class, AdsListener.class }, pluginObject, new Object[]
			{ activity, type, params, mode, mAdsListener });
		}
		catch (Exception e)
		{
			mDebug.e("GodSDKAds.showAds Exception", e);
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(50800);
						status.setMsg("请求广告显示异常");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
		}
	}

	/**
	 * 隐藏渠道=AdsChannel广告 (默认为暂停游戏)
	 */
	@Override
	public void hideAds(Activity activity, String adsChannel, AdsType type, String params)
	{
		mDebug.i("GodSDKAds.hideAds parmas == " + params + ", AdsChannel = " + adsChannel);
		hideAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
	}
	
	/**
	 * 隐藏广告 (默认为暂停游戏)
	 */
	@Override
	public void hideAds(Activity activity, AdsType type, String params) {
		// The mode defaults to pause even though this hides an ad, matching the other no-mode
		// overloads.
		try {
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			hideAds(activity, adsChannel, type, AdsMode.ADS_MODE_PAUSE, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}
	
	/**
	 * 隐藏广告
	 */
	@Override
	public void hideAds(Activity activity, AdsType type, AdsMode mode,
			String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			String adsChannel = jsonObject.getString("AdsChannel");
			hideAds(activity, adsChannel, type, mode, params);
		} catch (JSONException e) {
			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(-2);
			status.setSubStatus(-2);
			status.setMsg("广告参数异常，没有AdsChannel字段");
			if (mAdsListener != null)
				mAdsListener.onCallBack(status, null);
		}
	}

	/**
	 * 隐藏渠道=AdsChannel广告
	 */
	@Override
	public void hideAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params)
	{
		// Hide requests need a finished GodSDK init just like show and preload.
		mDebug.i("GodSDKAds.hideAds parmas == " + params + ", AdsChannel = " + adsChannel);
		if (!GodSDK.getInstance().isInitSuccess())
		{
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(50800);
						status.setSubStatus(-4);
						status.setMsg("调用广告系统失败，GodSDK未初始化");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
			return;
		}
		requestHideAds(activity, adsChannel, type, mode, params);
	}

	private void requestHideAds(Activity activity, String adsChannel, AdsType type, AdsMode mode, String params)
	{
		try
		{
			SDKPluginProtocol plugin = getPluginObjectByAdsChannel(adsChannel);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// Passes the listener current at this moment, so a later setAdsListener does not
			// change what this plugin call already received.
			ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "hideAds", new Class[]
			{ Activity.class, AdsType.class, String.class, AdsMode.class, AdsListener.class }, pluginObject, new Object[]
			{ activity, type, params, mode, mAdsListener });
		}
		catch (Exception e)
		{
			mDebug.e("GodSDKAds.hideAds Exception", e);
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(50800);
						status.setMsg("请求隐藏广告异常");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
		}
	}

	
	/**
	 * 设置广告接口回调事件监听
	 */
	@Override
	public void setAdsListener(AdsListener adsListener)
	{
		// Affects only calls made afterwards. Failure runnables already posted read the field when
		// they run.
		mAdsListener = adsListener;
	}
	
	public AdsListener getAdsListener() {
		return mAdsListener;
	}

	/**
	 * 获取游戏所有支持的广告渠道
	 */
	@Override
	public Set<String> getSupportingAdsChannels()
	{
		// Returns a live key view of the map, so removing a channel from the returned set also
		// removes it from the lookup used by every request.
		return getSupportingAdsChannelsMap().keySet();
	}

	
	private Map<String, String> getSupportingAdsChannelsMap()
	{
		// Unlocked check. The synchronized builder checks again so the map is built only once.
		if (mSupportingAdsChannelsMap == null)
		{
			initSupporingAdsChannels();
		}
		return mSupportingAdsChannelsMap;
	}

	private synchronized void initSupporingAdsChannels()
	{
		if (mSupportingAdsChannelsMap == null)
		{
			mSupportingAdsChannelsMap = new HashMap<String, String>();
			try
			{
				GodSDK godSDK = GodSDK.getInstance();
				// Only plugins GodSDK lists for this plugin's type contribute channels.
				List<GodSDKConfigParser.Plugin> pluginList = godSDK.getPluginListByType(this);
				for (GodSDKConfigParser.Plugin plugin : pluginList)
				{
					String className = plugin.getClassName();
					String adsChannel = getAdsChannelByClassName(className);
					// getAdsChannelByClassName returns null on failure, and such plugins are
					// skipped.
					adsChannel = adsChannel == null ? null : adsChannel.trim();
					if (!TextUtils.isEmpty(adsChannel))
					{
						// A plugin may declare several channels separated by comma, underscore,
						// hyphen or semicolon. For example, " a,b;;c " trimmed and split gives a,
						// b, an empty piece and c, and the empty piece is dropped below.
						String[] channelList = adsChannel.split("[,_\\-;]");
						for (String channel : channelList)
						{
							if (!TextUtils.isEmpty(channel))
							{
								// If two plugins declare the same channel, the plugin processed
								// later replaces the earlier class name.
								mSupportingAdsChannelsMap.put(channel, className);
							}
						}
					}
				}
			} catch (Exception e)
			{
				// An exception stops the loop but keeps the channels added so far. Because the map
				// is now non-null, it is not rebuilt later.
				mDebug.e("initSupporingAdsChannelTags Exception", e);
			}
		}
	}

	private SDKPluginProtocol getPluginObjectByAdsChannel(String adsChannel) throws Exception
	{
		// HashMap.get returns null for a channel no plugin declared, and that null class name is
		// passed on as is.
		String className = getSupportingAdsChannelsMap().get(adsChannel);
		GodSDK godSDK = GodSDK.getInstance();
		return godSDK.getPluginObjectByClassName(className);
	}

	private String getAdsChannelByClassName(String className)
	{
		try
		{
			GodSDK godSDK = GodSDK.getInstance();
			SDKPluginProtocol plugin = godSDK.getPluginObjectByClassName(className);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// Uses the no-argument getAdsChannel and casts its result, so a non-String return
			// lands in the catch and yields null.
			return (String) ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "getAdsChannel", null, pluginObject, null);
		} catch (Exception e)
		{
			mDebug.e("getAdsChannelByClassName Exception", e);
		}
		return null;
	}

	/**
	 * 获取游戏的默认支持的广告渠道
	 */
	@Override
	public String getDefaultAdsChannel()
	{
		if (mAdsChannelPriorityList == null)
		{
			// Built only while the list is null. If no plugin yields a channel, the list stays
			// empty, and null is returned on every later call without rebuilding.
			initDefaultAdsChannelPriorityList();
		}
		mDebug.i("getDefaultAdsChannelTag mAdsChannelPriorityList == " + mAdsChannelPriorityList);
		if (mAdsChannelPriorityList != null && mAdsChannelPriorityList.size() > 0)
		{
			// Whichever channel was added first is the default. Later channels, including
			// duplicates, are never chosen here.
			return mAdsChannelPriorityList.get(0);
		}
		return null;
	}

	private synchronized void initDefaultAdsChannelPriorityList()
	{
		if (mAdsChannelPriorityList == null)
		{
			mAdsChannelPriorityList = new ArrayList<String>();
		}

		GodSDK godSDK = GodSDK.getInstance();
		// Scans all configured plugins, not just those listed by type as in the channel map, and
		// filters them by the bit test below.
		List<GodSDKConfigParser.Plugin> pluginList = godSDK.getPluginList();
		try
		{
			for (GodSDKConfigParser.Plugin plugin : pluginList)
			{
				try
				{
					// The configured type is a numeric string. A non-numeric value skips only that
					// plugin, through the inner catch.
					int pluginType = Integer.valueOf(plugin.getPluginType());
					int adsType = getPluginType().getType();
					// Requires every bit of the advertising type to be set. For example, a plugin
					// type of 6 with an ads bit of 2 passes (6 & 2 == 2), while 5 fails (5 & 2 ==
					// 0).
					if ((pluginType & adsType) == adsType)
					{
						String adsChannel = getAdsChannelByClassName(plugin.getClassName());
						adsChannel = adsChannel == null ? null : adsChannel.trim();
						if (!TextUtils.isEmpty(adsChannel))
						{
							String[] channelList = adsChannel.split("[,_\\-;]");
							for (String channel : channelList)
							{
								if (!TextUtils.isEmpty(channel))
								{
									// Unlike the map, the list keeps duplicates and keeps the
									// plugin order.
									mAdsChannelPriorityList.add(channel);
								}
							}
						}
						mDebug.i("initDefaultAdsChannelPriorityList AdsChannels list=" + Arrays.asList(mAdsChannelPriorityList));
					}
				} catch (NumberFormatException e)
				{
					mDebug.e("initDefaultAdsChannelPriorityList Plugin Type NumberFormatException plugin.getPluginType() = " + plugin.getPluginType(), e);
				}
			}
		} catch (Exception e)
		{
			// Any other exception ends the scan and leaves the channels collected so far as the
			// priority list.
			mDebug.e("initDefaultAdsChannelPriorityList Exception", e);
		}
	}

	/**
	 * 判断默认支持的广告渠道，是否支持methodName方法
	 */
	@Override
	public boolean isSupportMethod(String methodName)
	{
		// With no default channel the answer is false, and no plugin is consulted.
		String adsChannel = getDefaultAdsChannel();
		if (TextUtils.isEmpty(adsChannel))
			return false;
		return isSupportMethod(adsChannel, methodName);
	}

	/**
	 * 判断广告渠道=adsChannel，是否支持methodName方法
	 */
	@Override
	public boolean isSupportMethod(String adsChannel, String methodName)
	{
		try
		{
			String className = getSupportingAdsChannelsMap().get(adsChannel);
			GodSDK godSDK = GodSDK.getInstance();
			SDKPluginProtocol plugin = godSDK.getPluginObjectByClassName(className);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			String pluginClassName = pluginObject.getClass().getName();
			mDebug.i("isSupportMethod className == " + pluginClassName + " isLocalClass == " + pluginObject.getClass().isLocalClass() + ", isMemberClass == "+ pluginObject.getClass().isMemberClass());
			// Looks the method up by the plugin's runtime class name with exactly (Map,
			// SpecialMethodListener) parameters, so a method with other parameter types counts as
			// unsupported.
			Method m = ReflectUtils.getMethod(pluginClassName, methodName, new Class[]
			{ Map.class, SpecialMethodListener.class });
			return m != null;
		}
		catch (Exception e)
		{
			mDebug.e("isSupportMethod Exception", e);
			// Any failure, including an unknown channel, is treated as unsupported.
			return false;
		}
	}

	/**
	 * 调用默认支持的广告渠道特殊接口。接口带两个参数：Map类型参数supportParms, SpecialMethodListener类型specialMethodListener
	 */
	@Override
	public Object callSpecialMethod(String methodName, Map supportParms, SpecialMethodListener specialMethodListener)
	{
		String adsChannel = getDefaultAdsChannel();
		// No default channel returns null, and the listener is not called.
		if (TextUtils.isEmpty(adsChannel))
			return null;
		return callSpecialMethod(adsChannel, methodName, supportParms, specialMethodListener);
	}

	/**
	 * 调用广告渠道=adsChannel特殊接口。接口带两个参数：Map类型参数supportParms, SpecialMethodListener类型specialMethodListener
	 */
	@Override
	public Object callSpecialMethod(String adsChannel, String methodName, Map supportParms, final SpecialMethodListener specialMethodListener)
	{
		try
		{
			String className = getSupportingAdsChannelsMap().get(adsChannel);
			GodSDK godSDK = GodSDK.getInstance();
			SDKPluginProtocol plugin = godSDK.getPluginObjectByClassName(className);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			String pluginClassName = pluginObject.getClass().getName();
			
			// Returns whatever the plugin method returns, which can itself be null, so a null
			// result alone does not mean failure.
			return ReflectUtils.invokeMethod(pluginClassName, methodName, new Class[]
			{ Map.class, SpecialMethodListener.class }, pluginObject, new Object[]
			{ supportParms, specialMethodListener });
		}
		catch (Exception e)
		{
			mDebug.e("callSpecialMethod " + methodName + "Exception", e);
			// Failures go to the special-method listener as 30100/-2 on the main thread, not to
			// the ads listener.
			if (specialMethodListener != null)
			{
				 GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(30100);
						status.setSubStatus(-2);
						status.setMsg("callSpecialMethod发生异常");
						specialMethodListener.onCallFailed(status, null);
					}
				});
			}
			return null;
		}
	}

	/**
	 * 获取插件类型枚举
	 */
	@Override
	public PluginType getPluginType()
	{
		// Also used as the bit mask when the default channel list is built.
		return PluginType.ADVERTISEMENT;
	}


	/**
	 * 设置调试日志开关
	 */
	@Override
	public void setDebugMode(boolean debugMode){
		// Only stored and returned here.
		mDebugMode = debugMode;
	}
	
	/**
	 * 获取调试日志开关
	 */
	@Override
	public boolean getDebugMode(){
		return mDebugMode;
	}

	/**
	 * 获取当前默认广告渠道的可用积分
	 */
	public float queryPoints()
	{
		// Uses the default channel. If there is none, the lookup with a null channel ends in the
		// failure path, which returns 0.
		String adsChannel = getDefaultAdsChannel();
		return requestQueryPoints(adsChannel);
	}
	
	/**
	 * 消费当前默认广告渠道的积分
	 * @param spend 消费的积分
	 */
	public void spendPoints(int spend)
	{
		// Like queryPoints, this spends on the default channel, and a missing default ends in the
		// failure report.
		String adsChannel = getDefaultAdsChannel();
		requestSpendPoints(adsChannel, spend);
	}
	
	/**
	 * 获取adsChannel广告渠道的可用积分
	 */
	@Override
	public float queryPoints(String adsChannel)
	{
		return requestQueryPoints(adsChannel);
	}
	
	private float requestQueryPoints(final String adsChannel)
	{
		try
		{
			SDKPluginProtocol plugin = getPluginObjectByAdsChannel(adsChannel);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// The plugin result is cast to Integer and then widened to float, so a result of any
			// other type, or null, goes to the catch.
			return (Integer) ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "queryPoints", null, pluginObject, null);
		}
		catch (Exception e)
		{
			mDebug.e("GodSDKAds.queryPoints Exception", e);
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(50800);
						status.setMsg("查询积分异常");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
			// On failure 0 is returned, which a caller cannot tell apart from a real balance of
			// zero. Only the listener report distinguishes the two.
			return 0.0F;
		}
	}

	@Override
	public void spendPoints(String adsChannel, int spend)
	{
		requestSpendPoints(adsChannel, spend);
	}
	
	private void requestSpendPoints(final String adsChannel, int spend)
	{
		try
		{
			SDKPluginProtocol plugin = getPluginObjectByAdsChannel(adsChannel);
			Object pluginObject = plugin.getPluginByType(PluginType.ADVERTISEMENT);
			// Declared with the primitive int parameter type, while the value is boxed into the
			// argument array.
			ReflectUtils.invokeMethod(ADS_PLUGIN_PROTOCOL, "spendPoints", new Class[]
			{int.class}, pluginObject, new Object[] {spend});
		}
		catch (Exception e)
		{
			mDebug.e("GodSDKAds.spendPoints Exception", e);
			if (mAdsListener != null)
			{
				GodSDK.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(-2);
						status.setSubStatus(50800);
						status.setMsg("消费积分异常");
						mAdsListener.onCallBack(status, adsChannel);
					}
				});
			}
		}
	}

	@Override
	public String getDebugTag() {
		// The same constant tag for every call.
		return TAG;
	}

}
