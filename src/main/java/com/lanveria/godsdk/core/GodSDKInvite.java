/*
 * Routes invitation requests and special-method calls to invite plugins that GodSDK loads from its
 * configuration, and picks the plugin by a channel name. Each plugin reports its channels through
 * getInviteChannel. Those names are cached twice: as a channel-to-class map used for dispatch, and
 * as an ordered list whose first entry is the default channel. invite checks GodSDK.isInitSuccess,
 * resolves the channel's plugin, takes its INVITE sub-plugin and calls it reflectively with the
 * stored listener, so setInviteListener should be called first. Failures are not thrown to the
 * caller; they reach the listener as CallbackStatus codes.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.InviteListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.InvitePluginProtocol;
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

public class GodSDKInvite implements IInvitePlugin {
    
    /**
     * Class on which invite and getInviteChannel are looked up before being invoked on a
     * sub-plugin; the special-method paths use the sub-plugin's own class instead.
     */
    private static final Class INVITE_PLUGIN_PROTOCOL = InvitePluginProtocol.class;

    private static GodSDKInvite instance = null;
    
    private InviteListener mInviteListener = null;
    /**
     * Channels in plugin order, built once by initDefaultInviteChannelPriorityList; element 0 is
     * the default channel. It can hold duplicates when two plugins report the same name.
     */
    private List<String> mInviteChannelPriorityList;
    /**
     * Maps a channel name to a plugin class name and is built once on first use. When two plugins
     * report the same channel, the one later in the plugin list wins.
     */
    private Map<String, String> mSupportingInviteChannelsMap;
    private boolean mDebugMode = false;
    private Debug mDebug = new Debug(this);
    
    
    /**
     * Lazy singleton: the outer null check skips locking once the instance exists, and syncInit
     * repeats the check under the class lock so that concurrent first callers create only one
     * object.
     */
    public static GodSDKInvite getInstance() {
        if (instance == null) {
            syncInit();
        }
        return instance;
    }
    
    private synchronized static void syncInit() {
        if (instance == null) {
            instance = new GodSDKInvite();
        }
    }
    
    private GodSDKInvite() {
    }
    

    @Override
    public void invite(Activity activity, String params) {
        try {
            // Reads the channel from the InviteChannel key and forwards the params string
            // unchanged; for example, {"InviteChannel":"a","x":1} leads to invite(activity,
            // params, "a").
            JSONObject jsonParams= new JSONObject(params);
            invite(activity, params, jsonParams.getString("InviteChannel"));
        } catch (JSONException e) {
            // Malformed JSON or a missing key is reported as -2/-2 with a null channel, called
            // directly on the current thread rather than through GodSDK.runOnMainThread; without a
            // listener nothing is reported.
            if (mInviteListener != null) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(-2);
                status.setSubStatus(-2);
                status.setMsg("邀请参数异常，没有InviteChannel字段");
                mInviteListener.onError(status, null);
            }
        }
    }

    
    @Override
    public void invite(Activity activity, String params, String inviteChannel) {
        mDebug.i("GodSDKInvite.invite parmas == " + params + ", InviteChannel = " + inviteChannel);
        if (!GodSDK.getInstance().isInitSuccess()) {// 用GodSDK是否初始化成功标志客户端是否成功。
            // Before init succeeds the plugin is never contacted; the failure is reported as main
            // 80200 / sub -4 with the requested channel.
            if (mInviteListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(80200);
                        status.setSubStatus(-4);
                        status.setMsg("邀请失败，GodSDK未初始化");
                        mInviteListener.onError(status, inviteChannel);
                    }
                }); 
            }
            return;
        }
        requestInvite(activity, inviteChannel, params);
    }
    
    
    private void requestInvite(final Activity activity, String inviteChannel, String params) {
        try {
            // A channel absent from the map gives a null class name here; any exception raised
            // from this lookup through the reflective call ends in the catch below.
            SDKPluginProtocol plugin = getPluginObjectByInviteChannel(inviteChannel);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // The listener handed to the plugin is whatever mInviteListener holds at this moment,
            // so setInviteListener must come before invite for the plugin to see it.
            ReflectUtils.invokeMethod(INVITE_PLUGIN_PROTOCOL,
                    "invite", //
                    new Class[] { Activity.class, String.class, InviteListener.class}, //
                    subPlugin, //
                    new Object[] { activity, params, mInviteListener });
        } catch (final Exception e) {
            mDebug.e("GodSDKInvite.invite Exception", e);
            // Exceptions are reported as main -2 / sub 80200, the same numbers as the init check
            // in swapped positions, together with the requested channel.
            if (mInviteListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(-2);
                        status.setSubStatus(80200);
                        status.setMsg("请求邀请异常");
                        mInviteListener.onError(status, inviteChannel);
                    }
                });
            }
        }
    }
    
    @Override
    public void setInviteListener(InviteListener listener) {
        this.mInviteListener = listener;
    }

    
    public InviteListener getInviteListener() {
        return this.mInviteListener;
    }


    @Override
    public Set<String> getSupportingInviteChannels() {
        // Returns the key view of the cached map, so it reflects the single build done on first
        // use.
        return getSupportingInviteChannelsMap().keySet();
    }
    
    private Map<String, String> getSupportingInviteChannelsMap() {
        // Unsynchronized first check; initSupporingInviteChannels repeats it under the instance
        // lock.
        if (mSupportingInviteChannelsMap == null) {
            initSupporingInviteChannels();
        }
        return mSupportingInviteChannelsMap;
    }
    
    private synchronized void initSupporingInviteChannels() {
        if (mSupportingInviteChannelsMap == null) {
            // The map is assigned before it is filled, so if a plugin lookup throws part-way the
            // partial map is kept and is never rebuilt.
            mSupportingInviteChannelsMap = new HashMap<String, String>();
            try {
                // Only plugins GodSDK lists for this plugin type are scanned, while the
                // default-channel list filters all plugins by bit mask, so the default channel
                // need not be a key here.
                List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginListByType(this);
                for (GodSDKConfigParser.Plugin plugin : pluginList) {
                    String className = plugin.getClassName();
                    // A plugin can report several channels in one string: " wx,qq;;sms " trims to
                    // "wx,qq;;sms" and splits on comma, underscore, hyphen or semicolon into wx,
                    // qq, an empty piece and sms, and the empty piece is dropped.
                    String inviteChannels = getInviteChannelByClassName(className);
                    inviteChannels = inviteChannels == null ? null : inviteChannels.trim();
                    if (!TextUtils.isEmpty(inviteChannels)) {
                        for (String inviteChannel : inviteChannels.split("[,_\\-;]")) {
                            if (!TextUtils.isEmpty(inviteChannel)) {
                                mSupportingInviteChannelsMap.put(inviteChannel, className);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                mDebug.e("initSupporingInviteChannelTags Exception", e);
            }
        }
    }
    
    
    private String getInviteChannelByClassName(String className) {
        String inviteChannel = null;
        try {
            // Returns null when the plugin or its INVITE sub-plugin cannot be resolved or
            // getInviteChannel throws; callers treat null as no channels.
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            inviteChannel = (String) ReflectUtils.invokeMethod(
                    INVITE_PLUGIN_PROTOCOL, //
                    "getInviteChannel", // 
                    null, // 
                    subPlugin, //
                    null);                  
        } catch (Exception e) {
            mDebug.e("getInviteChannelByClassName Exception", e);
        }
        return inviteChannel;
    }
    
    private SDKPluginProtocol getPluginObjectByInviteChannel(String inviteChannel) throws Exception {
        // Throws whatever the class-name lookup throws; for an unknown channel the class name
        // passed on is null.
        String className = getSupportingInviteChannelsMap().get(inviteChannel);
        return GodSDK.getInstance().getPluginObjectByClassName(className);
    }
    

    @Override
    public String getDefaultInviteChannel() {
        // Built only while the field is null; an empty result is kept, so later calls return null
        // without rescanning.
        if (mInviteChannelPriorityList == null) {
            initDefaultInviteChannelPriorityList();
        }
        mDebug.i("getDefaultInviteChannelTag mInviteChannelPriorityList == " + mInviteChannelPriorityList);
        if (mInviteChannelPriorityList != null && mInviteChannelPriorityList.size() > 0) {
            return mInviteChannelPriorityList.get(0);
        }
        return null;
    }


    private synchronized void initDefaultInviteChannelPriorityList() {
        if (mInviteChannelPriorityList == null) {
            mInviteChannelPriorityList = new ArrayList<String>();
        }
        // Scans every configured plugin in configuration order, which makes the first channel of
        // the first matching plugin the default.
        List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginList();
        try {
            for (GodSDKConfigParser.Plugin plugin : pluginList) {
                try {
                    // The plugin type is a numeric string used as a bit mask, and a plugin matches
                    // when it has every bit of the INVITE type; for example, 6 (binary 110)
                    // matches a type value of 2 but not 1. A non-numeric type throws
                    // NumberFormatException and skips only that plugin.
                    int pluginType = Integer.valueOf(plugin.getPluginType());
                    int inviteType = getPluginType().getType();
                    // 判断传入的插件类型匹配，跳过不匹配的
                    if ((pluginType & inviteType) != inviteType) {
                        continue;
                    }
                    String inviteChannels = getInviteChannelByClassName(plugin.getClassName());
                    inviteChannels = inviteChannels == null ? null : inviteChannels.trim();
                    if (!TextUtils.isEmpty(inviteChannels)) {
                        for (String inviteChannel : inviteChannels.split("[,_\\-;]")) {
                            if (!TextUtils.isEmpty(inviteChannel)) {
                                mInviteChannelPriorityList.add(inviteChannel);
                            }
                        }
                    }
                    mDebug.i("initDefaultInviteChannelPriorityList InviteChannels list=" + Arrays.asList(mInviteChannelPriorityList));
                } catch (NumberFormatException e) {
                    mDebug.e("initDefaultInviteChannelPriorityList Plugin Type NumberFormatException plugin.getPluginType() = " + plugin.getPluginType(), e);
                }
            }
        } catch (Exception e) {
            mDebug.e("initDefaultInviteChannelPriorityList Exception", e);
        }
    }

    /**
     * 判断当前邀请渠道是否支持特殊方法
     * 
     * @param methodName: 方法名
     * @return 如果方法存在，返回true，否则返回false
     */
    @Override
    public boolean isSupportMethod(String methodName) {
        String inviteChannel = getDefaultInviteChannel();
        // With no default channel the answer is false, and no plugin is touched.
        if (TextUtils.isEmpty(inviteChannel)) {
            return false;
        }
        return isSupportMethod(inviteChannel, methodName);
    }
    
    @Override
    public boolean isSupportMethod(String inviteChannel, String methodName) {
        boolean isSupport = false;
        try {
            // An unknown channel, a missing sub-plugin or a failed lookup all end in the catch and
            // give false.
            String className  = getSupportingInviteChannelsMap().get(inviteChannel);
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            
            // The method is looked up on the sub-plugin's concrete class, not on the protocol, so
            // only a method taking exactly (Map, SpecialMethodListener) counts.
            className = subPlugin.getClass().getName(); 
            
            mDebug.i("isSupportMethod className == " +  className
                    + " isLocalClass == " + subPlugin.getClass().isLocalClass()
                    + ", isMemberClass == " + subPlugin.getClass().isMemberClass());
            
            Method m = ReflectUtils.getMethod(className, methodName,
                    new Class[] { Map.class, SpecialMethodListener.class });
            if (m != null) {
                isSupport = true;
            }
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception", e);
        }
        return isSupport;
    }
    
    /**
     * 调用当前邀请渠道的特殊方法
     * 
     * @param methodName: 特殊方法名
     * @param paramsMap: 参数列表
     * @return 返回特殊方法被调用后的结果值
     */
    @Override
    public Object callSpecialMethod(String methodName, Map paramsMap, SpecialMethodListener listener) {
        String inviteChannel = getDefaultInviteChannel();
        if (TextUtils.isEmpty(inviteChannel)) {
            return null;
        }
        return callSpecialMethod(inviteChannel, methodName, paramsMap, listener);
    }
    
    
    @Override
    public Object callSpecialMethod(String inviteChannel, String methodName, final Map paramsMap,
            final SpecialMethodListener listener) {
        Object ret = null;
        try {
            String className  = getSupportingInviteChannelsMap().get(inviteChannel);
            SDKPluginProtocol plugin = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object subPlugin = plugin.getPluginByType(getPluginType());
            // Returns the special method's own result; null comes back for a void or
            // null-returning method and also on failure, so callers can only tell these apart
            // through the listener.
            ret =  ReflectUtils.invokeMethod(
                    subPlugin.getClass().getName(), //
                    methodName, //
                    new Class[]{Map.class, SpecialMethodListener.class}, //
                    subPlugin, //
                    new Object[] { paramsMap, listener });
        } catch (final Exception e) {
            mDebug.e("callSpecialMethod " +methodName+ "Exception", e);
            // Failures reach the listener as onCallFailed with 30100/-2 and a null second
            // argument; with no listener the failure is only logged.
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
    public PluginType getPluginType() {
        // INVITE both selects the sub-plugin through getPluginByType and supplies the bits tested
        // in initDefaultInviteChannelPriorityList.
        return PluginType.INVITE;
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

}
