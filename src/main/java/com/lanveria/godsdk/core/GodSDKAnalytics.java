/*
 * Routes analytics calls from the app to a single analytics plugin chosen from the SDK's plugin
 * configuration. On first use it scans GodSDK's plugin list for entries whose type code includes
 * the analytics bits and keeps their class names in file order; the first name wins. Every public
 * call looks that plugin object up again and invokes the matching method on it by reflection. Any
 * failure along that path is caught and logged, so callers get no exception, only a null result
 * or, for special methods, a failure callback on the main thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *	平台用户统计功能中心
 */
public class GodSDKAnalytics implements IAnalyticsPlugin{
    
    private static final String TAG = "GodSDKAnalytics";
    /**
     * Fixed protocol methods are resolved against this interface type rather than the plugin's own
     * runtime class, so only methods the protocol declares can be reached through them.
     */
    private static final Class ANALYTICS_PLUGIN_PROTOCOL = AnalyticsPluginProtocol.class;

    /**
     * Created lazily by getInstance; the null check outside the lock avoids synchronizing on every
     * call, and syncInit repeats it under the class lock so only one instance is ever built.
     */
    private static GodSDKAnalytics instance = null;
    
    /**
     * 统计模块调试模式
     */
    private boolean mDebugMode = false;
    
	private Debug mDebug = new Debug(this);
	
	/**
	 * Null until the first lookup; after initDefaultAnalyticPriorityList runs it is non-null even
	 * when no plugin matched, so the scan is never repeated and an empty list keeps yielding no
	 * default class.
	 */
	private List<String> mAnalyticClassNamePriorityList = null;	//统计模块的默认初始化Class
    
	public static GodSDKAnalytics getInstance(){
	    if(instance == null){
            syncInit();
	    }
	    return instance;
	}

	private static synchronized void syncInit() {
	    if(instance == null){
            instance = new GodSDKAnalytics();
        }
    }
	
	private GodSDKAnalytics(){}
	
	@Override
    public PluginType getPluginType() {
        return PluginType.ANALYTICS;
    }
	
 	@Override
	public void setDebugMode(boolean debugmode){
	    this.mDebugMode = debugmode;
	};

	/**
	 *	获得统计模块调试模式
	 */
	@Override
 	public boolean getDebugMode(){
	    return mDebugMode;
	};
	
	/**
	 *	getDefaultAnalyticClassName 获得默认统计渠道类名
	 *	@return 类名
	 */
	private String getDefaultAnalyticClassName(){
	    // The list is built once, on demand, because it depends on GodSDK's plugin list, which
	    // must already be loaded when the first analytics call arrives.
	    if(mAnalyticClassNamePriorityList == null){
	        initDefaultAnalyticPriorityList();
	    }
	    mDebug.i("getDefaultAnalyticClassName mAnalyticClassNamePriorityList == " + mAnalyticClassNamePriorityList);
	    if(mAnalyticClassNamePriorityList != null && mAnalyticClassNamePriorityList.size() > 0){
            // Index 0 is the highest priority, which is simply the first qualifying Plugin element
            // in the configuration file.
            return mAnalyticClassNamePriorityList.get(0);
        }
	    return null;
	}
	
	/**
     * 初始化统计模块的渠道优先级
     */
    private synchronized void initDefaultAnalyticPriorityList(){
        // Entries are appended, so the list is created only if absent; a plugin list that throws
        // part-way leaves whatever entries were already added.
        if(this.mAnalyticClassNamePriorityList == null){
            this.mAnalyticClassNamePriorityList = new ArrayList<String>();
        }
        GodSDK godSDK = GodSDK.getInstance();
        List<GodSDKConfigParser.Plugin> pluginList = godSDK.getPluginList();
        try{
            String className = null;
            int pluginTypeCode = -1;
            for(GodSDKConfigParser.Plugin plugin : pluginList){
                try{
                    // The type attribute is a decimal string; a missing or non-numeric value
                    // throws NumberFormatException, which skips only this plugin and lets the loop
                    // go on.
                    pluginTypeCode = Integer.valueOf(plugin.getPluginType());
                    // Bitmask test: a plugin qualifies only if its code contains every bit of the
                    // analytics type, so one entry can declare several plugin kinds combined with
                    // OR.
                    if((pluginTypeCode & this.getPluginType().getType()) == this.getPluginType().getType()){
                        className = plugin.getClassName();
                        if(!TextUtils.isEmpty(className)){
                            this.mAnalyticClassNamePriorityList.add(className);
                        }
                    }
                }catch(NumberFormatException e){
                    mDebug.e("initDefaultAnalyticPriorityList Plugin Type NumberFormatException plugin.getPluginType() = " + plugin.getPluginType(), e);
                }
            }
        }catch(Exception e){
            mDebug.e("initDefaultAnalyticPriorityList Exception", e);
        }
    }
	
	/**
	 * getDefaultAnalyticObject获取默认第一优先级的渠道,默认不传最高优先渠道的
	 * @return Object
	 */
	private Object getDefaultAnalyticObject() throws Exception{
	    // Resolved on every call rather than cached, so each public method always hits whatever
	    // object GodSDK currently holds for the top-priority class; failures here reach callers as
	    // exceptions.
	    String className = getDefaultAnalyticClassName();
        GodSDK godSDK = GodSDK.getInstance();
        return godSDK.getPluginObjectByClassName(className).getPluginByType(PluginType.ANALYTICS);
	}
	
	@Override
	public boolean isSupportMethod(String methodName) {
	    try {
            Object obj = this.getDefaultAnalyticObject();
            // A special method must take exactly (Map, SpecialMethodListener); a null lookup or
            // any exception, including having no default plugin, reports the method as
            // unsupported.
            Method method = ReflectUtils.getMethod(obj.getClass().getName(), methodName, new Class[]{Map.class,SpecialMethodListener.class});
            if(method == null){
                return false;
            }
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception" , e);
            return false;
        }
	    return true;
	}
	
	@Override
    public boolean isSupportMethod(String category, String methodName) {
	    // The category is ignored; only the default analytics plugin is ever consulted.
	    return this.isSupportMethod(methodName);
    }
	
	@Override
	public Object callSpecialMethod(String methodName,Map params,
			SpecialMethodListener listener) {
	    try {
	        Object obj = this.getDefaultAnalyticObject();
            // The plugin method's own return value is passed straight back to the caller.
            return ReflectUtils.invokeMethod(obj.getClass().getName(), methodName, new Class[]{Map.class,SpecialMethodListener.class}, obj, new Object[]{params, listener});
        } catch (Exception e) {
            mDebug.e("callSpecialMethod " + methodName + " Exception ", e);
            if(listener != null){
                // The failure is posted to the main thread so the listener is called there, as it
                // would be on success, with main status 30100 and sub status -2; without a
                // listener the failure is only logged and null returned.
                GodSDK.runOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(30100);
                        status.setSubStatus(-2);
                        status.setMsg("callSpecialMethod发生异常");
                        listener.onCallFailed(status,null);
                    }
                });
            }
        }
		return null;
	}

    @Override
    public Object callSpecialMethod(String category, String methodName, Map params, SpecialMethodListener listener) {
        return this.callSpecialMethod(methodName, params, listener);
    }
	
	/**
	 * 设置在重启应用后间隔多长时间（毫秒）算是一次新的session
	 */
	@Override
	public void setSessionContinueMillis(long value){
	    try {
	        Object obj = this.getDefaultAnalyticObject();
	        // The long is boxed into the argument array and matched against the primitive long
	        // parameter type given here.
	        ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "setSessionContinueMillis", new Class[]{long.class}, obj, new Object[]{value});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.setSessionContinueMillis Exception" , e);
        }
	}

	/**
	 * 
	 *	onResumeSession 在activity的onResume()中调用，表示进入新的session.
	 *	@param activity
	 */
	@Override
	public void onResumeSession(Activity activity){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            // Paired with onPauseSession; both silently do nothing beyond logging if no analytics
            // plugin can be resolved.
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onResumeSession", new Class[]{Activity.class}, obj, new Object[]{activity});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.onResumeSession Exception" , e);
        }
	}

	/**
	 * 在activity的onPause()中调用，表示退出session。必须与onResumeSession()成对调用.
	 *	@param activity
	 */
	@Override
	public void onPauseSession(Activity activity){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onPauseSession", new Class[]{Activity.class}, obj, new Object[]{activity});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.onPauseSession Exception" , e);
        }
	}

	/**
	 * 杀死进程时调用
	 *	@param context
	 */
	@Override
	public void onKillProcess(Context context){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onKillProcess", new Class[]{Context.class}, obj, new Object[]{context});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.onKillProcess Exception" , e);
        }
	}
	
	/**
	 * 统计自定义事件
	 *	@param activity
	 *	@param eventId
	 */
	@Override
	public void onEvent(Activity activity,String eventId){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onEvent", new Class[]{Activity.class,String.class}, obj, new Object[]{activity,eventId});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.onEvent Exception" , e);
        }
	}

	/**
	 * 统计事件属性值<br>
	 *	@param activity
	 *	@param eventId
	 *	@param params
	 */
	@Override
	public void onEvent(Activity activity,String eventId,Map<String,String> params){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "onEvent", new Class[]{Activity.class,String.class,Map.class}, obj, new Object[]{activity,eventId,params});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.onEvent Exception" , e);
        }
	}
	
	/**
     * 
     * 设置是否捕获程序的异常或错误
     * 
     * @param catchException true则捕获程序的异常或错误， false则不捕获程序异常或错误
     */
	@Override
	public void setCatchUncaughtExceptions(Context context, boolean catchException) {
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "setCatchUncaughtExceptions", new Class[]{Context.class,boolean.class}, obj, new Object[]{context,catchException});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.setCatchUncaughtExceptions Exception" , e);
        }
	}
	
	/**
	 * 上报程序的异常或错误
	 * @param context
	 * @param fileName
	 * @param info
	 */
	@Override
	public void reportError(Context context,String fileName,String info){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "reportError", new Class[]{Context.class,String.class,String.class}, obj, new Object[]{context,fileName,info});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.reportError Exception" , e);
        }
	}
	
	/**
	 * 上报程序的异常或错误
	 * @param context
	 * @param fileName
	 * @param throwable
	 */
	@Override
	public void reportError(Context context,String fileName,Throwable throwable){
	    try {
            Object obj = this.getDefaultAnalyticObject();
            ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "reportError", new Class[]{Context.class,String.class,Throwable.class}, obj, new Object[]{context,fileName,throwable});
        } catch (Exception e) {
            mDebug.e("GodSDKAnalytics.reportError Exception" , e);
        }
	}
	
	/**
	 * getAnalyticName获取统计名称
	 */
	@Override
    public String getAnalyticName(){
	    String analyticName = null;
	    try {
            Object obj = this.getDefaultAnalyticObject();
            // Null parameter types and arguments select the protocol's no-argument
            // getAnalyticName; the result stays null when lookup or invocation fails.
            analyticName = (String)ReflectUtils.invokeMethod(ANALYTICS_PLUGIN_PROTOCOL, "getAnalyticName", null, obj, null);
        } catch (Exception e) {
            mDebug.e("getAnalyticName Exception" , e);
        }
	    return analyticName;
	};
    
    @Override
    public String getDebugTag() {
        return TAG;
    }
}
