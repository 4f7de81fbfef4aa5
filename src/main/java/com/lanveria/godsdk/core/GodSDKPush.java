/*
 * Forwards push-notification requests (turning push on or off, aliases, tags, registration id,
 * special methods) to one push plugin object chosen at runtime, and calls its methods by
 * reflection. The plugin is the first configured class name whose plugin type includes the PUSH
 * bit. GodSDK resolves that name to a plugin object again on every call. The forwarding methods
 * catch every Exception, log it, and report failures through the listener, posted via
 * GodSDK.runOnMainThread, when a listener is set. Static helpers broadcast raw push data and
 * registration ids to receivers inside the app's own package.
 */
package com.lanveria.godsdk.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 对推送接口的功能的实现
 * 
 */
public class GodSDKPush implements IPushPlugin {
    /**
     * Returned by getDebugTag.
     */
    private static final String TAG = "GodSDKPush";
    
    /**
     * Protocol methods are looked up on this interface, not on the plugin's concrete class, so
     * only methods it declares can be reached this way; special methods in isSupportMethod and
     * callSpecialMethod go through the concrete class instead.
     */
    private static final Class PUSH_PLUGIN_PROTOCOL = PushPluginProtocol.class;
    
    /**
     * Only stored by setDebugMode and read back by getDebugMode within this class.
     */
    private boolean mDebugMode = false;
    private Debug mDebug = new Debug(this);
    
    /**
     * Created lazily by getInstance through syncInit; the constructor is private, so this is the
     * only instance.
     */
    private static GodSDKPush instance = null;
    /**
     * 推送名称，取默认推送插件的名称，首次使用时动态赋值
     */
    private String mPushName;
    /**
     * Handed to the plugin for alias and tag calls and used here for failure callbacks; while it
     * is null, failures are only logged.
     */
    private PushListener mPushListener;
    /**
     * Push plugin class names in config order; entry 0 is the plugin every call uses, and an empty
     * list means no plugin can be resolved.
     */
    private List<String> mPushClassNamePriorityList;
    
    /**
     * Builds a RECEIVE_RAW_DATA broadcast carrying the raw payload and the push name under the
     * BundleKey extras.
     */
    static void broadcastReceiveRawData(Context context, String rawData, String pushName) {
        // 构建intent发广播
        Intent intent = new Intent();
        intent.setAction(Action.RECEIVE_RAW_DATA);
        // Limits delivery to receivers in this app's own package, so other apps listening for the
        // same action do not get the payload.
        intent.setPackage(context.getPackageName());
        intent.putExtra(BundleKey.RAW_DATA, rawData);
        intent.putExtra(BundleKey.PUSH_NAME, pushName);
        context.sendBroadcast(intent);
    }
    
    /**
     * Same pattern as broadcastReceiveRawData, but it carries a registration id, which lets an id
     * arrive asynchronously in addition to the synchronous getRegistrationId.
     */
    static void broadcastGetRegistrationId(Context context, String registrationId, String pushName) {
    	Intent intent = new Intent();
    	intent.setAction(Action.RECEIVE_REGISTRATION_ID);
    	intent.setPackage(context.getPackageName());
    	intent.putExtra(BundleKey.REGISTRATION_ID, registrationId);
    	intent.putExtra(BundleKey.PUSH_NAME, pushName);
    	context.sendBroadcast(intent);
    }
    
    /**
     * Receivers must register for these exact action strings to get the broadcasts built above.
     */
    public final class Action {
        public static final String RECEIVE_RAW_DATA = "com.lanveria.godsdk.action.GodSDKPush.RECEIVE_RAW_DATA";
    	public static final String RECEIVE_REGISTRATION_ID = "com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID";
    }
    
    /**
     * Extra keys that receivers read from the broadcast intents; RAW_DATA or REGISTRATION_ID is
     * set depending on the action, and PUSH_NAME is set on both.
     */
    public final class BundleKey {
        public static final String RAW_DATA = "rawData";
        public static final String PUSH_NAME = "pushName";
        public static final String REGISTRATION_ID = "registrationId";
    }
    
    /**
     * Checks outside the lock so later calls skip synchronization; syncInit checks again under the
     * class lock so two racing first calls still create only one object.
     */
    public static GodSDKPush getInstance() {
        
        if (null == instance) {
            syncInit();
        }
        return instance;
    }
    
    private static synchronized void syncInit() {
        if (null == instance) {
            instance = new GodSDKPush();
        }
    }
    
    private GodSDKPush() {
    }
    
    /**
     * 获得插件类型
     * 
     * @see com.lanveria.godsdk.core.PluginType
     */
    @Override
    public PluginType getPluginType() {
        
        // Its getType() value also serves as the bit mask that selects push plugins in
        // initDefaultPushPriorityList.
        return PluginType.PUSH;
    }
    
    /**
     * 设置调试模式
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        
        this.mDebugMode = debugMode;
    }
    
    /**
     * 获取当前调试模式
     */
    @Override
    public boolean getDebugMode() {
        return this.mDebugMode;
    }
    
    /**
     * Builds the priority list on first use, then returns its first entry, or null when no
     * configured plugin carries the PUSH bit.
     */
    private String getDefaultPushClassName() {
        
        if (mPushClassNamePriorityList == null) {
            initDefaultPushPriorityList();
        }
        
        mDebug.i("getDefaultPushClassName mPushClassNamePriorityList == " + mPushClassNamePriorityList
                );
        
        if (mPushClassNamePriorityList == null || mPushClassNamePriorityList.size() <= 0) {
            return null;
        } else {
            return mPushClassNamePriorityList.get(0);
        }
    }
    
    /**
     * 同步方法，为了防止多次调用，为mPushClassNamePriorityList赋值
     */
    private synchronized void initDefaultPushPriorityList() {
        
        // The list is created before config is read, so if the loop below throws, the field still
        // ends up non-null; an empty list then makes lookups return null without reading config
        // again.
        if (mPushClassNamePriorityList == null) {
            mPushClassNamePriorityList = new ArrayList<String>();
        }
        
        // The order of this list sets the priority, so the first matching plugin in the config
        // becomes the default push plugin.
        List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginList();
        
        try {
            for (GodSDKConfigParser.Plugin p : pluginList) {
                try {
                    // The plugin type is a decimal string read as a bit mask; for example, if the
                    // push bit were 2, types 2, 3 and 6 would match and 5 would not.
                    int pluginType = Integer.valueOf(p.getPluginType());
                    int needType = getPluginType().getType();
                    // Requires every bit of needType, so plugins that combine push with other
                    // types still qualify.
                    if ((pluginType & needType) == needType) {
                        String className = p.getClassName();
                        // Plugins with an empty or null class name are skipped, so they can never
                        // become the default.
                        if (!TextUtils.isEmpty(className)) {
                            mPushClassNamePriorityList.add(className);
                        }
                    }
                } catch (NumberFormatException ne) {
                    mDebug.e("initDefaultPushPriorityList Plugin Type NumberFormatException plugin.getPluginType() = "+p.getPluginType(), ne);
                }
            }
        } catch (Exception e) {
            mDebug.e("initDefaultPushPriorityList Exception", e);
        }
        
    }
    
    /**
     * Resolves the plugin object anew on every call, with no caching. When the class name is null
     * or no object is found, the exception from the chained call reaches the callers, and each of
     * them catches it.
     */
    private Object getDefaultPushObject() throws Exception {
        String className = getDefaultPushClassName();
        return GodSDK.getInstance().getPluginObjectByClassName(className).getPluginByType(PluginType.PUSH);
    }
    
    /**
     * 设置推送相关监听器
     * 
     * @param pushListener
     */
    @Override
    public void setPushListener(PushListener pushListener) {
        
        this.mPushListener = pushListener;
    }
    
    /**
     * 获取推送监听器
     * 
     * @return 当前的推送监听器
     */
    PushListener getPushListener() {
        
        return this.mPushListener;
    }
    
    /**
     * 开启推送
     * 
     * @param context 上下文
     */
    @Override
    public void turnOnPush(Context context) {
        // Failures here are only logged; turnOnPush has no listener callback, so callers get no
        // signal that push was not enabled.
        try {
            
            Object pushObject = getDefaultPushObject();
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "turnOnPush", new Class[] { Context.class },
                    pushObject, new Object[] { context});
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.turnOnPush Exception", e);
        }
    }
    
    /**
     * 关闭推送
     * 
     * @param context 上下文
     */
    @Override
    public void turnOffPush(Context context) {
        // Like turnOnPush: any failure to resolve or invoke is only logged.
        try {
            
            Object pushObject = getDefaultPushObject();
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "turnOffPush", new Class[] { Context.class },
                    pushObject, new Object[] { context});
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.turnOffPush Exception", e);
        }
    }
    
    /**
     * 判断是否支持添加别名
     * 
     * @return true为支持添加别名，false为不支持
     */
    @Override
    public boolean isSupportAddAlias() {
        // A null result from the plugin fails on unboxing inside this try, so it also returns
        // false.
        try {
            
            Object pushObject = getDefaultPushObject();
            return (Boolean) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "isSupportAddAlias", null,
                    pushObject, null);
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.isSupportAddAlias Exception", e);
            return false;
        }
    }
    
    /**
     * 添加别名
     * 
     * @param context 上下文
     * @param alias 用户的别名
     */
    @Override
    public void addAlias(final Context context, final String alias) {
        
        // 判断是否支持添加别名
        if (!isSupportAddAlias()) {
            
            // With no listener set, an unsupported operation ends silently.
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        // Main status 40100 marks add-alias failures; sub status 40101 marks
                        // "unsupported" and -2 marks an exception, the same pairing the other
                        // operations use with their own main codes.
                        status.setMainStatus(40100);
                        status.setSubStatus(40101);
                        status.setMsg("不支持添加别名");
                        
                        // 回调
                        mPushListener.onAddAliasFailed(status, getPushName());
                    }
                });
            }
            
            return;
        }
        
        // The support check has already resolved the plugin once; it is resolved again here, so a
        // plugin change in between would be used.
        try {
            
            Object pushObject = getDefaultPushObject();
            // The listener goes to the plugin, which reports the success or failure result itself;
            // this method only reports the unsupported and exception cases.
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "addAlias", new Class[] { Context.class,
                    String.class, PushListener.class }, pushObject,
                    new Object[] { context, alias, mPushListener });
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.addAlias Exception", e);
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40100);
                        status.setSubStatus(-2);
                        status.setMsg("添加别名异常");
                        
                        // 回调
                        mPushListener.onAddAliasFailed(status, getPushName());
                    }
                });
            }
        }
        
    }
    
    /**
     * 是否支持去除别名
     * 
     * @return true为支持去除别名，false为不支持
     */
    @Override
    public boolean isSupportRemoveAlias() {
        // Same as isSupportAddAlias: any lookup or invoke failure, or a null result, gives false,
        // and removeAlias then reports "unsupported".
        try {
            
            Object pushObject = getDefaultPushObject();
            return (Boolean) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "isSupportRemoveAlias", null,
                    pushObject, null);
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.isSupportRemoveAlias Exception", e);
            return false;
        }
    }
    
    /**
     * 去除别名
     * 
     * @param context 上下文
     * @param alias 用户的别名
     */
    @Override
    public void removeAlias(final Context context, final String alias) {
        
        // 判断是否支持去除别名
        if (!isSupportRemoveAlias()) {
            
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40300);
                        status.setSubStatus(40301);
                        status.setMsg("不支持去除别名");
                        
                        // 回调
                        mPushListener.onRemoveAliasFailed(status, getPushName());
                    }
                });
            }
            
            return;
        }
        
        try {
            
            Object pushObject = getDefaultPushObject();
            // The listener is passed through so the plugin reports the actual result of the
            // removal.
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "removeAlias", new Class[] { Context.class,
                    String.class, PushListener.class }, pushObject,
                    new Object[] { context, alias, mPushListener });
            
        } catch (Exception e) {
            
            mDebug.e("GodSDKPush.removeAlias Exception", e);
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40300);
                        status.setSubStatus(-2);
                        status.setMsg("去除别名异常");
                        
                        // 回调
                        mPushListener.onRemoveAliasFailed(status, getPushName());
                    }
                });
            }
        }
    }
    
    /**
     * 是否支持设置标签
     * 
     * @return true为支持设置标签，false为不支持
     */
    @Override
    public boolean isSupportSetTags() {
        // Any failure gives false, which makes setTags report "unsupported" instead of trying the
        // call.
        try {
            
            Object pushObject = getDefaultPushObject();
            return (Boolean) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "isSupportSetTags", null,
                    pushObject, null);
            
        } catch (Exception e) {
            
            mDebug.e("GodSDKPush.isSupportSetTags Exception", e);
            return false;
        }
    }
    
    /**
     * 设置标签
     * 
     * @param context 上下文
     * @param tags 用户的标签集合
     */
    @Override
    public void setTags(final Context context, final List<String> tags) {
        
        // 判断是否支持设置标签
        if (!isSupportSetTags()) {
            
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40500);
                        status.setSubStatus(40501);
                        status.setMsg("不支持设置标签");
                        
                        // 回调
                        mPushListener.onSetTagsFailed(status, getPushName());
                    }
                });
            }
            
            return;
        }
        
        try {
            
            Object pushObject = getDefaultPushObject();
            // The parameter type is declared as List, so the plugin's protocol method must take a
            // List, not a concrete list type.
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "setTags", new Class[] { Context.class,
                    List.class, PushListener.class }, pushObject, new Object[] { context, tags,
                    mPushListener });
            
        } catch (Exception e) {
            
            mDebug.e("GodSDKPush.setTags Exception", e);
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40500);
                        status.setSubStatus(-2);
                        status.setMsg("设置标签异常");
                        
                        // 回调
                        mPushListener.onSetTagsFailed(status, getPushName());
                    }
                });
            }
        }
    }
    
    /**
     * 是否支持去除标签
     * 
     * @return true为支持去除标签，false为不支持
     */
    @Override
    public boolean isSupportRemoveTags() {
        // The protocol method is found by the exact string "isSupportRemovetTags"; if no such
        // method exists, the exception is caught, this returns false, and removeTags always
        // reports "unsupported".
        try {
            
            Object pushObject = getDefaultPushObject();
            return (Boolean) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "isSupportRemovetTags", null,
                    pushObject, null);
            
        } catch (Exception e) {
            
            mDebug.e("GodSDKPush.isSupportRemovetTags Exception", e);
            return false;
        }
    }
    
    /**
     * 去除标签
     * 
     * @param context 上下文
     * @param tags 用户的标签集合
     */
    @Override
    public void removeTags(final Context context, final List<String> tags) {
        
        // 判断是否支持去除标签
        if (!isSupportRemoveTags()) {
            
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40700);
                        status.setSubStatus(40701);
                        status.setMsg("不支持去除标签");
                        
                        // 回调
                        mPushListener.onRemoveTagsFailed(status, getPushName());
                    }
                });
            }
            
            return;
        }
        
        try {
            
            Object pushObject = getDefaultPushObject();
            // The listener is passed through so the plugin reports the actual result of removing
            // the tags.
            ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "removeTags", new Class[] { Context.class,
                    List.class, PushListener.class }, pushObject, new Object[] { context, tags,
                    mPushListener });
            
        } catch (Exception e) {
            
            mDebug.e("GodSDKPush.removeTags Exception", e);
            if (mPushListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(40700);
                        status.setSubStatus(-2);
                        status.setMsg("去除标签异常");
                        
                        // 回调
                        mPushListener.onRemoveTagsFailed(status, getPushName());
                    }
                });
            }
        }
    }
    
    /**
	 * 获得设备注册Id
	 * 
	 * @param context
	 *            上下文
	 * @return 设备注册id
	 * @see com.lanveria.godsdk.core.GodSDKPush.BundleKey
	 */
    @Override
    public String getRegistrationId(Context context) {
        // Returns null on any failure, and also when the plugin itself returns null; callers
        // cannot tell these cases apart.
        try {
            
            Object pushObject = getDefaultPushObject();
            return (String) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "getRegistrationId",
                    new Class[] { Context.class }, pushObject, new Object[] { context });
            
        } catch (Exception e) {
            mDebug.e("GodSDKPush.getRegistrationId Exception", e);
            return null;
        }
    }
    
    /**
     * 该函数用于判断当前底层推送插件是否支持此接口
     * 
     * @param methodName
     *            接口名
     */
    @Override
    public boolean isSupportMethod(String methodName) {
        
        // 检测当前插件对象是否有此方法
        Class<?> clazz;
        // Stays null unless the lookup finds a method, so the method returns false when the lookup
        // throws and also when it yields null.
        Method method = null;
        
        try {
            // Looks at the plugin's concrete class rather than the protocol, because special
            // methods are not declared in PushPluginProtocol.
            clazz = getDefaultPushObject().getClass();
            String className = clazz.getName();
            
            // Only a method taking exactly (Map, SpecialMethodListener) counts, which is the
            // signature callSpecialMethod invokes.
            method = ReflectUtils.getMethod(className, methodName, new Class[] { Map.class,
                    SpecialMethodListener.class });
            
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception", e);
            return false;
        }
        
        return method != null;
    }

	@Override
	public boolean isSupportMethod(String pluginName, String methodName) {
		// The plugin name is ignored; the default push plugin is always checked.
		return isSupportMethod(methodName);
	}
    
    /**
     * 调用特殊功能方法
     * @param methodName
     *            方法名
     * @param configMap
     *            请求参数
     * @param specialMethodListener
     *            方法调用结果监听器
     */
    @Override
    public Object callSpecialMethod(final String methodName, Map configMap,
            final SpecialMethodListener specialMethodListener) {
        
        // Stays null when the call fails, so a null return can mean a failure or a method that
        // returns nothing.
        Object object = null;
        try {
            
            Object pushObject = getDefaultPushObject();
            // Invokes the method on the concrete plugin class with the caller's map and listener;
            // the plugin reports success through the listener itself.
            object = ReflectUtils.invokeMethod(pushObject.getClass().getName(), methodName, new Class[] {
                    Map.class, SpecialMethodListener.class }, pushObject, new Object[] { configMap,
                    specialMethodListener });
            
        } catch (Exception e) {
            mDebug.e("callSpecialMethod " + methodName + "Exception", e);
            
            if (specialMethodListener != null) {
                
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        CallbackStatus status = CallbackStatus.obtain();
                        // Main status 30100 with sub status -2 marks an exception during the
                        // special call; the failure callback carries null as its second argument.
                        status.setMainStatus(30100);
                        status.setSubStatus(-2);
                        status.setMsg("callSpecialMethod发生异常");
                        specialMethodListener.onCallFailed(status, null);
                    }
                });
            }
        }
        return object;
    }
	
	@Override
	public Object callSpecialMethod(String pluginName, String methodName,
			Map configMap,
			SpecialMethodListener specialMethodListener) {
		// The plugin name is ignored here too; the call always goes to the default push plugin.
		return callSpecialMethod(methodName, configMap,
                specialMethodListener);
	}
    
    /**
     * 获取推送的名字
     * 
     * @return 推送的名字
     */
    @Override
    public String getPushName() {
        
        // The name is resolved from the plugin only once; while it stays null, for example after a
        // failed lookup or a null result, each call tries again.
        if (mPushName == null) {
            
            initPushName();
        }
        
        return mPushName;
    }
    
    /**
     * Synchronized and re-checked so that concurrent first calls ask the plugin only once after
     * the name has been set.
     */
    private synchronized void initPushName() {
        
        if (mPushName == null) {
            
            try {
                
                Object pushObject = getDefaultPushObject();
                // A null result leaves the field null, so the next getPushName call asks the
                // plugin again.
                mPushName = (String) ReflectUtils.invokeMethod(PUSH_PLUGIN_PROTOCOL, "getPushName", null,
                        pushObject, null);
                
            } catch (Exception e) {
                mDebug.e("getPushName Exception", e);
            }
            
        }
        
    }
    
    @Override
    public String getDebugTag() {
        // Returns the same TAG constant used for this class's identity in logging.
        return TAG;
    }
}
