/*
 * Routes location requests, location reads and special-method calls to location plugins that
 * GodSDK loads from its configuration, and picks the plugin by a channel name. Each plugin reports
 * its channels through getLocationChannel. The names are cached as a channel-to-class map used for
 * dispatch and as an ordered list whose first entry is the default channel. startLocate and
 * stopLocate check GodSDK.isInitSuccess, resolve the LOCATION sub-plugin and call it reflectively
 * with the stored listener, so setLocationListener should come first. Failures are not thrown;
 * they reach LocationListener.onFailed tagged with ACTION_START_LOCATE or ACTION_STOP_LOCATE.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.LocationListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.LocationPluginProtocol;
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

public class GodSDKLocation implements ILocationPlugin {
    
    /** 开始定位的动作 */
    public static final int ACTION_START_LOCATE = 1;
    /** 停止定位的动作 */
    public static final int ACTION_STOP_LOCATE = 2;
    
    /**
     * Class on which startLocate, stopLocate and getLocationChannel are looked up; getLocation and
     * the special-method paths use the sub-plugin's own class instead.
     */
    private static final Class LOCATION_PLUGIN_PROTOCOL = LocationPluginProtocol.class;
    private static GodSDKLocation instance = null;
    private LocationListener mLocationListener = null;
    /**
     * Channels in plugin order; element 0 is the default channel, and duplicates are kept.
     */
    private List<String> mLocationChannelPriorityList;
    /**
     * Maps a channel name to a plugin class name; a channel reported by two plugins maps to the
     * later one.
     */
    private Map<String, String> mSupportingLocationChannelsMap;
    private boolean mDebugMode = false;
    private Debug mDebug = new Debug(this);

    
    
    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static GodSDKLocation getInstance() {
        if (instance == null) {
            syncInit();
        }
        return instance;
    }

    private static void syncInit() {
        if (instance == null) {
            instance = new GodSDKLocation();
        }
    }

    @Override
    public PluginType getPluginType() {
        // LOCATION both selects the sub-plugin through getPluginByType and supplies the bits
        // tested when the default-channel list is built.
        return PluginType.LOCATION;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
    
    @Override
    public boolean getDebugMode() {
        return mDebugMode;
    }

    @Override
    public String getDebugTag() {
        return this.getClass().getSimpleName();
    }
    
    
    /**
     * 判断当前定位渠道是否支持特殊方法
     * 
     * @param methodName: 方法名
     * @return 如果方法存在，返回true，否则返回false
     */
    @Override
    public boolean isSupportMethod(String methodName){
        String locationChannelTag = getDefaultLocationChannel();
        // With no default channel the answer is false, and no plugin is touched.
        if (TextUtils.isEmpty(locationChannelTag)) {
            return false;
        }
        return isSupportMethod(locationChannelTag, methodName);
    }
    
    @Override
    public boolean isSupportMethod(String locationChannelTag, String methodName) {
        boolean isSupport = false;
        try {
            // An unknown tag, a missing sub-plugin or a failed lookup all land in the catch and
            // give false.
            String className = getSupportingLocationChannelsMap().get(locationChannelTag);
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());

            // The method is looked up on the sub-plugin's concrete class, so only a method taking
            // exactly (Map, SpecialMethodListener) counts.
            className = subPlugin.getClass().getName();

            mDebug.i("isSupportMethod className == " + className + " isLocalClass == "
                    + subPlugin.getClass().isLocalClass() + ", isMemberClass == "
                    + subPlugin.getClass().isMemberClass());

            Method m = ReflectUtils.getMethod(
                    className, methodName, new Class[] { Map.class, SpecialMethodListener.class });
            if (m != null) {
                isSupport = true;
            }
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception", e);
        }
        return isSupport;
    }
    
    /**
     * 调用当前定位渠道的特殊方法
     * 
     * @param methodName: 特殊方法名
     * @param paramsMap: 参数列表
     */
    @Override
    public Object callSpecialMethod(String methodName, Map paramsMap, SpecialMethodListener listener) {
        String locationChannelTag = getDefaultLocationChannel();
        // Returns null without calling anything when there is no default channel, the same value a
        // failed or void call gives.
        if (TextUtils.isEmpty(locationChannelTag)) {
            return null;
        }
        return callSpecialMethod(locationChannelTag, methodName, paramsMap, listener);
    }
    
    @Override
    public Object callSpecialMethod(String locationChannelTag, String methodName, final Map paramsMap,
            final SpecialMethodListener listener) {
        Object ret = null;
        try {
            String className = getSupportingLocationChannelsMap().get(locationChannelTag);
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // Returns the special method's own result, or null on failure; a failure also sends
            // onCallFailed with 30100/-2 through GodSDK.runOnMainThread when a listener is given.
            ret = ReflectUtils.invokeMethod(
                    subPlugin.getClass().getName(), //
                    methodName, //
                    new Class[] { Map.class, SpecialMethodListener.class }, //
                    subPlugin, //
                    new Object[] { paramsMap, listener });
        } catch (final Exception e) {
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
        return ret;
    }

    
    @Override
    public void startLocate(Activity activity, String params) {
        try {
            // Takes the channel from the LocationChannel key and forwards the whole params string
            // unchanged; for example, {"LocationChannel":"gps"} leads to startLocate(activity,
            // params, "gps").
            JSONObject jsonParams= new JSONObject(params);
            startLocate(activity, params, jsonParams.getString("LocationChannel"));
        } catch (JSONException e) {
            // Malformed JSON or a missing key is reported at once on the current thread as -2/-2,
            // with a null channel and ACTION_START_LOCATE.
            if (mLocationListener != null) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(-2);
                status.setSubStatus(-2);
                status.setMsg("startLocate参数异常，没有LocationChannel字段");
                mLocationListener.onFailed(status, null, ACTION_START_LOCATE);
            }
        }
    }
            
    @Override
    public void startLocate(Activity activity, String params, final String locationChannel) {
        mDebug.i("GodSDKLocation.startLocate parmas == " + params + ", locationChannel = " + locationChannel);
        if (!GodSDK.getInstance().isInitSuccess()) {// 用GodSDK是否初始化成功标志客户端是否成功。
            // Before init succeeds the plugin is never touched; the failure is reported as
            // 90101/-4 with the requested channel.
            if (mLocationListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(90101);
                        status.setSubStatus(-4);
                        status.setMsg("startLocate失败，GodSDK未初始化");
                        mLocationListener.onFailed(status, locationChannel, ACTION_START_LOCATE);
                    }
                });
            }
            return;
        }
        requestStartLocation(activity, locationChannel, params);
    }
    
    
    private void requestStartLocation(final Activity activity, final String locationChannel, final String params) {
        try {
            // A tag absent from the channel map gives a null class name; any exception from this
            // lookup through the reflective call is handled by the catch.
            SDKPluginProtocol plugin = getPluginObjectByLocationChannel(locationChannel);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // Passes mLocationListener as it is now, so the plugin reports to the listener that
            // was set before this call.
            ReflectUtils.invokeMethod(LOCATION_PLUGIN_PROTOCOL,
                    "startLocate", //
                    new Class[] { Activity.class, String.class, LocationListener.class }, //
                    subPlugin, //
                    new Object[] { activity, params, mLocationListener });
        } catch (final Exception e) {
            mDebug.e("GodSDKLocation.startLocate Exception", e);
            // Errors are reported as -2/90101, the init-check numbers in swapped positions, along
            // with the requested channel.
            if (mLocationListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(-2);
                        status.setSubStatus(90101);
                        status.setMsg("startLocate异常");
                        mLocationListener.onFailed(status, locationChannel, ACTION_START_LOCATE);
                    }
                });
            }
        }
    }
    
    @Override
    public void stopLocate(Activity activity) {
    }
    
    @Override
    public void stopLocate(final Activity activity, final String locationChannel) {
        mDebug.i("GodSDKLocation.stopLocate locationChannel = " + locationChannel);
        // Same init gate as startLocate, but tagged ACTION_STOP_LOCATE so a shared listener can
        // tell which action failed.
        if (!GodSDK.getInstance().isInitSuccess()) {// 用GodSDK是否初始化成功标志客户端是否成功。
            if (mLocationListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(90101);
                        status.setSubStatus(-4);
                        status.setMsg("stopLocate失败，GodSDK未初始化");
                        mLocationListener.onFailed(status, locationChannel, ACTION_STOP_LOCATE);
                    }
                });
            }
            return;
        }
        requestStopLocation(activity, locationChannel);

    }
    
    
    private void requestStopLocation(final Activity activity, String locationChannel) {
        try {
            SDKPluginProtocol plugin = getPluginObjectByLocationChannel(locationChannel);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // The plugin's stopLocate takes only the activity and the listener; no params string
            // is passed.
            ReflectUtils.invokeMethod(LOCATION_PLUGIN_PROTOCOL,
                    "stopLocate", //
                    new Class[] { Activity.class, LocationListener.class }, //
                    subPlugin, //
                    new Object[] { activity, mLocationListener });
        } catch (final Exception e) {
            mDebug.e("GodSDKLocation.stopLocate Exception", e);
            // Unlike the start path, this failure passes a null channel to onFailed.
            if (mLocationListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(-2);
                        status.setSubStatus(90101);
                        status.setMsg("stopLocate异常");
                        mLocationListener.onFailed(status, null, ACTION_STOP_LOCATE);
                    }
                });
            }
        }
    }
    
    
    @Override  
    public String getLocation(Activity activity, String locationChannel) {
        mDebug.i("GodSDKLocation.getLocation locationChannel = " + locationChannel);
        // Returns the plugin's location string synchronously. It gives null when the channel is
        // unknown, the call throws, or the call returns null; a non-String result throws
        // ClassCastException, which is caught and also gives null. No init check is made and the
        // listener is not told.
        String location = null;
        try {
            SDKPluginProtocol plugin = getPluginObjectByLocationChannel(locationChannel);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // Here the method is looked up on the sub-plugin's own class rather than on
            // LocationPluginProtocol.
            location =  (String)ReflectUtils.invokeMethod(
                    subPlugin.getClass(), //
                    "getLocation", //
                    new Class[]{ Activity.class }, //
                    subPlugin, //
                    new Object[] { activity });   
        } catch (Exception e) {
            mDebug.e("getLocation " + locationChannel + " Exception ", e);
        }     
        return location;
    }
    
    
    @Override 
    public void setLocationListener(LocationListener listener) {
        this.mLocationListener = listener;
    }
    
    
    
    @Override
    public Set<String> getSupportingLocationChannels() {
        // Returns the key view of the cached map, which is built on first use.
        return getSupportingLocationChannelsMap().keySet();
    }

    @Override
    public String getDefaultLocationChannel() {
        // Built only while the field is null; an empty result is kept, so later calls return null
        // without rescanning.
        if (mLocationChannelPriorityList == null) {
            initDefaultLocationChannelPriorityList();
        }
        mDebug.i("getDefaultLocationChannel mLocationChannelPriorityList == " + mLocationChannelPriorityList);
        if (mLocationChannelPriorityList != null && mLocationChannelPriorityList.size() > 0) {
            return mLocationChannelPriorityList.get(0);
        }
        return null;
    }
    
    private void initDefaultLocationChannelPriorityList() {
        // Keeps a non-empty list and replaces a null or empty one; since the only caller reaches
        // this point while the field is null, a fresh list is created.
        if (mLocationChannelPriorityList == null || mLocationChannelPriorityList.size() == 0) {
            mLocationChannelPriorityList = new ArrayList<String>();
        }
        // Scans every configured plugin in configuration order, so the first channel of the first
        // matching plugin becomes the default.
        List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginList();
        try {
            for (GodSDKConfigParser.Plugin plugin : pluginList) {
                try {
                    // The numeric plugin type is a bit mask, and a plugin matches when it carries
                    // all bits of the LOCATION type; for example, 5 (binary 101) matches a type
                    // value of 1 or 4 but not 2. A non-numeric type skips only that plugin.
                    int pluginType = Integer.valueOf(plugin.getPluginType());
                    int locationPluginTypeTag = getPluginType().getType();
                    // 判断传入的插件类型匹配，跳过不匹配的
                    if ((pluginType & locationPluginTypeTag) != locationPluginTypeTag) {
                        continue;
                    }
                    String locationChannels = getLocationChannelByClassName(plugin.getClassName());
                    locationChannels = locationChannels == null ? null : locationChannels.trim();
                    if (!TextUtils.isEmpty(locationChannels)) {
                        // Splits on comma, underscore, hyphen or semicolon and drops empty pieces;
                        // for example, "gps;;net" gives gps and net.
                        for (String locationChannel : locationChannels.split("[,_\\-;]")) {
                            if (!TextUtils.isEmpty(locationChannel)) {
                                mLocationChannelPriorityList.add(locationChannel);
                            }
                        }
                    }
                    mDebug.i("initDefaultLocationChannelPriorityList locationChannels list=" + Arrays.asList(mLocationChannelPriorityList));
                } catch (NumberFormatException e) {
                    mDebug.e("initDefaultLocationChannelPriorityList Plugin Type NumberFormatException plugin.getPluginType() = " + plugin.getPluginType(), e);
                }

            }
        } catch (Exception e) {
            mDebug.e("initDefaultLocationChannelPriorityList Exception", e);
        }
    }
    
    private SDKPluginProtocol getPluginObjectByLocationChannel(String locationChannel) throws Exception {
        // Throws whatever the class-name lookup throws; an unknown channel passes a null class
        // name.
        String className = getSupportingLocationChannelsMap().get(locationChannel);
        return GodSDK.getInstance().getPluginObjectByClassName(className);
    }
    
    
    private Map<String, String> getSupportingLocationChannelsMap() {
        // Unsynchronized check; initSupporingLocationChannels repeats it under the instance lock.
        if (mSupportingLocationChannelsMap == null) {
            initSupporingLocationChannels();
        }
        return mSupportingLocationChannelsMap;
    }

    private synchronized void initSupporingLocationChannels() {
        if (mSupportingLocationChannelsMap == null) {
            // The map is assigned before it is filled, so an exception part-way keeps the partial
            // map, and the map is never rebuilt.
            mSupportingLocationChannelsMap = new HashMap<String, String>();
            try {
                // Only plugins GodSDK lists for this type are scanned, while the default list
                // filters all plugins by bit mask, so the default channel need not be a key here.
                List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginListByType(this);
                for (GodSDKConfigParser.Plugin plugin : pluginList) {
                    String className = plugin.getClassName();
                    String locationChannels = getLocationChannelByClassName(className);
                    locationChannels = locationChannels == null ? null : locationChannels.trim();
                    if (!TextUtils.isEmpty(locationChannels)) {
                        for (String locationChannel : locationChannels.split("[,_\\-;]")) {
                            if (!TextUtils.isEmpty(locationChannel)) {
                                // A channel reported by more than one plugin maps to the last
                                // plugin scanned.
                                mSupportingLocationChannelsMap.put(locationChannel, className);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                mDebug.e("initSupporingLocationChannelTags Exception", e);
            }
        }
    }
    
    
    private String getLocationChannelByClassName(String className) {
        String locationChannel = null;
        try {
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // Returns null when resolution fails or getLocationChannel throws; callers treat null
            // as no channels.
            locationChannel = (String) ReflectUtils.invokeMethod(
                    LOCATION_PLUGIN_PROTOCOL, //
                    "getLocationChannel", // 
                    null, // 
                    subPlugin, //
                    null);                  
        } catch (Exception e) {
            mDebug.e("getLocationChannelByClassName Exception", e);
        }
        return locationChannel;
    }

}
