/*
 * Routes activity-center requests (activity count, server switch, forced push, display, and
 * plugin-specific special methods) to a plugin chosen by an activity-center tag, invoking it by
 * reflection. Each of the four main operations has a two-argument form that reads the tag from the
 * JSON's activityCenter field, and a three-argument form that checks GodSDK initialization before
 * a private request method resolves tag, then class name, then plugin object, and calls it. The
 * tag-to-class map and the default-center priority list are built lazily from GodSDK's plugin
 * configuration by asking each plugin for its tag string. One listener, set through
 * setActivityCenterListener, is shared by the four main operations: it is handed to the plugin and
 * also receives this class's failure callbacks. getInstance hands out the single lazily created
 * instance.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.ActivityCenterListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.ActivityCenterPluginProtocol;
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

public class GodSDKActivityCenter implements IActivityCenterPlugin {
    /**
     * Shared by getNumOfActivity, switchServer, forcePushing and displayActivityCenter: it is
     * passed into each plugin call and used for the failure callbacks here. While it is null,
     * those failures produce no callback.
     */
    private ActivityCenterListener mActivityCenterListener = null;

    /**
     * Only stored and read back through setDebugMode and getDebugMode.
     */
    private boolean mDebugMode = false;

    /**
     * Logger constructed with this object; all info and error output in this class goes through
     * it.
     */
    private Debug mDebug = new Debug(this);

    /**
     * Passed to ReflectUtils as the type that names the four forwarded methods. isSupportMethod
     * and callSpecialMethod instead use the plugin's runtime class name.
     */
    private static final Class ACTIVITY_CENTER_PLUGIN_PROTOCOL = ActivityCenterPluginProtocol.class;
    private static final String TAG = "GodSDKActivityCenter";

    private static GodSDKActivityCenter instance = null;

    /**
     * Unsynchronized fast path; only when no instance is seen does it take the class lock in
     * syncInit.
     */
    public static GodSDKActivityCenter getInstance() {
        if (instance == null) {
            syncInit();
        }
        return instance;
    }

    /**
     * Rechecks under the class lock so that callers racing on the first call still create only one
     * instance.
     */
    private static synchronized void syncInit() {
        if (instance == null) {
            instance = new GodSDKActivityCenter();
        }
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private GodSDKActivityCenter() {

    }

    @Override
    public void getNumOfActivity(final Activity targetActivity, final String json) {
        try {
            String activityCenter = new JSONObject(json).getString("activityCenter");
            getNumOfActivity(targetActivity, json, activityCenter);
        } catch (JSONException e) {
            CallbackStatus cs = CallbackStatus.obtain();
            cs.setMainStatus(-2);
            cs.setSubStatus(-2);
            cs.setMsg("活动中心参数异常，没有activityCenter字段");
            if (mActivityCenterListener != null) {
                mActivityCenterListener.onCallBack(cs, null);
            }
        }
    }

    @Override
    public void getNumOfActivity(final Activity targetActivity, final String json, final String activityCenter) {
        mDebug.i("GodSDKActivityCenter.getNumOfActivity parmas == " + json + ", ActivityCenter = " + activityCenter);

        if (!GodSDK.getInstance().isInitSuccess()) {
            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(60400);
                        cs.setSubStatus(-4);
                        cs.setMsg("预加载活动中心失败，GodSDK未初始化");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
            return;
        }
        requestNumOfActivity(targetActivity, json, activityCenter);
    }

    private void requestNumOfActivity(final Activity targetActivity, final String json, final String activityCenter) {
        try {

            // Resolves the tag through the lazily built map, then gets the plugin object for that
            // class. An unregistered tag gives a null class name, and any exception this causes is
            // caught below.
            Object sdkPlugin = getPluginObjectByActivityCenter(activityCenter).getPluginByType(PluginType.ACTIVITYCENTER);

            // The plugin receives the listener itself, so whatever result it reports goes straight
            // to the listener and not through this class.
            ReflectUtils.invokeMethod(ACTIVITY_CENTER_PLUGIN_PROTOCOL,
                    "getNumOfActivity",
                    new Class[]{Activity.class, String.class, ActivityCenterListener.class},
                    sdkPlugin,
                    new Object[]{targetActivity, json, mActivityCenterListener});

        } catch (Exception e) {
            mDebug.e("GodSDKActivityCenter.getNumOfActivity Exception", e);

            // Lookup or reflection failures report -2/60400, the reverse pairing of the
            // not-initialized codes, posted on the main thread.
            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(-2);
                        cs.setSubStatus(60400);
                        cs.setMsg("获取活动数目失败");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
        }
    }

    @Override
    public void switchServer(final Activity targetActivity, final String json) {
        try {
            String activityCenter = new JSONObject(json).getString("activityCenter");
            switchServer(targetActivity, json, activityCenter);
        } catch (JSONException e) {
            CallbackStatus cs = CallbackStatus.obtain();
            cs.setMainStatus(-2);
            cs.setSubStatus(-2);
            cs.setMsg("活动中心参数异常，没有activityCenter字段");
            if (mActivityCenterListener != null) {
                mActivityCenterListener.onCallBack(cs, null);
            }
        }
    }

    @Override
    public void switchServer(final Activity targetActivity, final String json, final String activityCenter) {
        mDebug.i("GodSDKActivityCenter.switchServer parmas == " + json + ", ActivityCenter = " + activityCenter);

        if (!GodSDK.getInstance().isInitSuccess()) {
            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(60400);
                        cs.setSubStatus(-4);
                        cs.setMsg("切换服务器失败，GodSDK未初始化");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
            return;
        }
        requestSwitchServer(targetActivity, json, activityCenter);
    }

    private void requestSwitchServer(final Activity targetActivity, final String json, final String activityCenter) {

        try {

            Object sdkPlugin = getPluginObjectByActivityCenter(activityCenter).getPluginByType(PluginType.ACTIVITYCENTER);

            // Same (Activity, String, listener) signature as the other three forwarded operations,
            // so the same shared listener gets the outcome.
            ReflectUtils.invokeMethod(ACTIVITY_CENTER_PLUGIN_PROTOCOL,
                    "switchServer",
                    new Class[]{Activity.class, String.class, ActivityCenterListener.class},
                    sdkPlugin,
                    new Object[]{targetActivity, json, mActivityCenterListener});

        } catch (Exception e) {
            mDebug.e("GodSDKActivityCenter.switchServer Exception", e);

            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(-2);
                        cs.setSubStatus(60400);
                        cs.setMsg("切换服务器失败");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
        }
    }

    @Override
    public void forcePushing(final Activity targetActivity, final String json) {
        try {
            String activityCenter = new JSONObject(json).getString("activityCenter");
            forcePushing(targetActivity, json, activityCenter);
        } catch (JSONException e) {
            CallbackStatus cs = CallbackStatus.obtain();
            cs.setMainStatus(-2);
            cs.setSubStatus(-2);
            cs.setMsg("活动中心参数异常，没有activityCenter字段");
            if (mActivityCenterListener != null) {
                mActivityCenterListener.onCallBack(cs, null);
            }
        }

    }

    @Override
    public void forcePushing(final Activity targetActivity, final String json, final String activityCenter) {
        mDebug.i("GodSDKActivityCenter.forcePushing parmas == " + json + ", ActivityCenter = " + activityCenter);

        if (!GodSDK.getInstance().isInitSuccess()) {
            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(60400);
                        cs.setSubStatus(-4);
                        cs.setMsg("强推失败，GodSDK未初始化");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
            return;
        }
        requestForcePushing(targetActivity, json, activityCenter);
    }

    private void requestForcePushing(final Activity targetActivity, final String json, final String activityCenter) {
        try {

            Object sdkPlugin = getPluginObjectByActivityCenter(activityCenter).getPluginByType(PluginType.ACTIVITYCENTER);

            // Forced push uses the same resolution path; an unknown tag ends in the -2/60400
            // callback below.
            ReflectUtils.invokeMethod(ACTIVITY_CENTER_PLUGIN_PROTOCOL,
                    "forcePushing",
                    new Class[]{Activity.class, String.class, ActivityCenterListener.class},
                    sdkPlugin,
                    new Object[]{targetActivity, json, mActivityCenterListener});

        } catch (Exception e) {
            mDebug.e("GodSDKActivityCenter.forcePushing Exception", e);

            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(-2);
                        cs.setSubStatus(60400);
                        cs.setMsg("强推失败");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
        }

    }

    @Override
    public void displayActivityCenter(final Activity targetActivity, final String json) {
        try {
            String activityCenter = new JSONObject(json).getString("activityCenter");
            displayActivityCenter(targetActivity, json, activityCenter);
        } catch (JSONException e) {
            CallbackStatus cs = CallbackStatus.obtain();
            cs.setMainStatus(-2);
            cs.setSubStatus(-2);
            cs.setMsg("活动中心参数异常，没有activityCenter字段");
            if (mActivityCenterListener != null) {
                mActivityCenterListener.onCallBack(cs, null);
            }
        }
    }

    @Override
    public void displayActivityCenter(final Activity targetActivity, final String json, final String activityCenter) {
        mDebug.i("GodSDKActivityCenter.displayActivityCenter parmas == " + json + ", ActivityCenter = " + activityCenter);

        if (!GodSDK.getInstance().isInitSuccess()) {
            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(60400);
                        cs.setSubStatus(-4);
                        cs.setMsg("展示活动中心失败，GodSDK未初始化");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
            return;
        }
        requestDisplayActivityCenter(targetActivity, json, activityCenter);
    }

    private void requestDisplayActivityCenter(final Activity targetActivity, final String json, final String activityCenter) {
        try {

            Object sdkPlugin = getPluginObjectByActivityCenter(activityCenter).getPluginByType(PluginType.ACTIVITYCENTER);

            // Forwards the display request; success or failure inside the plugin is reported by
            // the plugin through the shared listener.
            ReflectUtils.invokeMethod(ACTIVITY_CENTER_PLUGIN_PROTOCOL,
                    "displayActivityCenter",
                    new Class[]{Activity.class, String.class, ActivityCenterListener.class},
                    sdkPlugin,
                    new Object[]{targetActivity, json, mActivityCenterListener});

        } catch (Exception e) {
            mDebug.e("GodSDKActivityCenter.displayActivityCenter Exception", e);

            if (mActivityCenterListener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(-2);
                        cs.setSubStatus(60400);
                        cs.setMsg("展示活动中心失败");
                        mActivityCenterListener.onCallBack(cs, activityCenter);
                    }
                });
            }
        }

    }

    @Override
    public void setActivityCenterListener(ActivityCenterListener listener) {
        this.mActivityCenterListener = listener;
    }

    public ActivityCenterListener getActivityCenterListener() {
        return mActivityCenterListener;
    }

    @Override
    public Set<String> getSupportingActivityCenters() {
        return getSupportingActivityCentersMap().keySet();
    }

    /**
     * Maps each tag to its plugin's class name; filled once, on first use, by
     * initSupporingActivityCenters.
     */
    private Map<String, String> mSupportingActivityCentersMap;

    /**
     * Unsynchronized null check; the synchronized initializer rechecks so the map is built once.
     */
    private Map<String, String> getSupportingActivityCentersMap() {
        if (mSupportingActivityCentersMap == null) {
            initSupporingActivityCenters();
        }
        return mSupportingActivityCentersMap;
    }

    /**
     * Asks each plugin GodSDK lists for this center for its tag string, and stores every non-empty
     * piece under that plugin's class name. If two plugins claim the same tag, the later one in
     * list order wins because put overwrites. An exception stops the loop but keeps the entries
     * added so far, and the map stays non-null, so the build is not retried.
     */
    private synchronized void initSupporingActivityCenters() {
        if (mSupportingActivityCentersMap == null) {
            mSupportingActivityCentersMap = new HashMap<String, String>();
            try {
                List<GodSDKConfigParser.Plugin> plugins = GodSDK.getInstance().getPluginListByType(this);
                for (GodSDKConfigParser.Plugin plugin : plugins) {
                    String className = plugin.getClassName();
                    String rawActivityCenterTags = getActivityCenterByClassName(className);
                    // A null tag from a failed lookup is skipped like an empty one, and later
                    // plugins are still registered.
                    rawActivityCenterTags = rawActivityCenterTags == null ? null : rawActivityCenterTags.trim();
                    if (!TextUtils.isEmpty(rawActivityCenterTags)) {
                        // Splits on comma, underscore, hyphen or semicolon. For example, " a;b,,c
                        // " trims to "a;b,,c" and yields a, b, an empty piece, and c; the empty
                        // piece is skipped below.
                        String[] rawActivityCenterTagsArray = rawActivityCenterTags.split("[,_\\-;]");
                        if (rawActivityCenterTagsArray != null) {
                            for (String rawActivityCenterTag : rawActivityCenterTagsArray) {
                                if (!TextUtils.isEmpty(rawActivityCenterTag)) {
                                    mSupportingActivityCentersMap.put(rawActivityCenterTag, className);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                mDebug.e("initSupporingActivityCenterTags Exception", e);
            }
        }
    }

    /**
     * Asks a plugin which tag string it serves by invoking the protocol's no-argument
     * getActivityCenter. Any failure, including a non-String result, is logged and yields null.
     */
    private String getActivityCenterByClassName(String className) {
        String tag = null;
        try {

            Object sdkPlugin = GodSDK.getInstance().getPluginObjectByClassName(className).getPluginByType(PluginType.ACTIVITYCENTER);
            tag = (String) ReflectUtils.invokeMethod(ACTIVITY_CENTER_PLUGIN_PROTOCOL, "getActivityCenter", null, sdkPlugin, null);
        } catch (Exception e) {
            mDebug.e("getActivityCenterByClassName Exception", e);
        }
        return tag;
    }

    /**
     * Callers wrap this in try, because an unknown tag passes a null class name on to GodSDK.
     */
    private SDKPluginProtocol getPluginObjectByActivityCenter(String activityCenter) throws Exception {
        String className = getSupportingActivityCentersMap().get(activityCenter);
        return GodSDK.getInstance().getPluginObjectByClassName(className);
    }

    /**
     * Tags in plugin-list order; the first is the default center.
     */
    private List<String> mActivityCenterPriorityList;

    @Override
    public String getDefaultActivityCenter() {
        if (mActivityCenterPriorityList == null) {
            initDefaultActivityCenterPriorityList();
        }
        mDebug.i("getDefaultActivityCenterTag mActivityCenterPriorityList == " + mActivityCenterPriorityList);
        if (mActivityCenterPriorityList != null && mActivityCenterPriorityList.size() > 0) {
            return mActivityCenterPriorityList.get(0);
        }
        return null;
    }

    /**
     * Each call appends to the existing list rather than rebuilding it. getDefaultActivityCenter
     * calls this only while the field is null.
     */
    private synchronized void initDefaultActivityCenterPriorityList() {
        if (mActivityCenterPriorityList == null) {
            mActivityCenterPriorityList = new ArrayList<String>();
        }
        // Unlike the map build, this walks every configured plugin and filters by type bits
        // itself.
        List<GodSDKConfigParser.Plugin> plugins = GodSDK.getInstance().getPluginList();
        try {
            for (GodSDKConfigParser.Plugin plugin : plugins) {
                try {
                    // A type string that is not an integer, or is null, throws
                    // NumberFormatException, and only that plugin is skipped.
                    int pluginAttrType = Integer.valueOf(plugin.getPluginType());
                    // Plugin types are bit sets. With a center bit of 4, a plugin type of 6 gives
                    // 6 & 4 = 4 and matches, while 2 & 4 = 0 does not.
                    int activityCenterType = getPluginType().getType();
                    //判断是否是同一类型的插件
                    boolean isMatched = (pluginAttrType & activityCenterType) == activityCenterType;
                    if (isMatched) {
                        String className = plugin.getClassName();
                        String rawActivityCenterTags = getActivityCenterByClassName(className);
                        rawActivityCenterTags = rawActivityCenterTags == null ? null : rawActivityCenterTags.trim();
                        if (!TextUtils.isEmpty(rawActivityCenterTags)) {
                            String[] rawActivityCenterTagsArray = rawActivityCenterTags.split("[,_\\-;]");

                            if (rawActivityCenterTagsArray != null) {
                                for (String rawActivityCenterTag : rawActivityCenterTagsArray) {
                                    if (!TextUtils.isEmpty(rawActivityCenterTag)) {
                                        // Duplicates are kept and order follows the plugin list,
                                        // so the default is the first tag of the first matching
                                        // plugin that has a non-empty tag string.
                                        mActivityCenterPriorityList.add(rawActivityCenterTag);
                                    }
                                }
                            }
                        }
                        // Arrays.asList wraps the list itself as a single element, so the log
                        // shows it nested, for example [[a, b]].
                        mDebug.i("initDefaultActivityCenterPriorityList ActivityCenters list=" + Arrays.asList(mActivityCenterPriorityList));
                    }
                } catch (NumberFormatException e) {
                    mDebug.e("initDefaultActivityCenterPriorityList Plugin Type NumberFormatException" + " plugin.getPluginType() = " + plugin.getPluginType(), e);
                }
            }
        } catch (Exception e) {
            mDebug.e("initDefaultActivityCenterPriorityList Exception", e);
        }
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        String defaultActivityCenter = getDefaultActivityCenter();
        if (TextUtils.isEmpty(defaultActivityCenter)) {
            return false;
        }
        return isSupportMethod(defaultActivityCenter, methodName);
    }

    @Override
    public boolean isSupportMethod(String activityCenter, String methodName) {
        boolean isSupportMethod = false;
        try {

            String className = getSupportingActivityCentersMap().get(activityCenter);
            Object sdkPlugin = GodSDK.getInstance().getPluginObjectByClassName(className).getPluginByType(PluginType.ACTIVITYCENTER);
            String realClassName = sdkPlugin.getClass().getName();

            mDebug.i("isSupportMethod className == " + realClassName + " isLocalClass == " + sdkPlugin.getClass().isLocalClass() + ", isMemberClass == " + sdkPlugin.getClass().isMemberClass());

            Method method = ReflectUtils.getMethod(realClassName, methodName, new Class[]{Map.class, SpecialMethodListener.class});
            isSupportMethod = method != null;
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception", e);
            return false;
        }
        return isSupportMethod;
    }

    @Override
    public Object callSpecialMethod(String methodName, Map values, SpecialMethodListener listener) {
        String defaultActivityCenter = getDefaultActivityCenter();
        if (TextUtils.isEmpty(defaultActivityCenter)) {
            return null;
        }
        return callSpecialMethod(defaultActivityCenter, methodName, values, listener);
    }

    @Override
    public Object callSpecialMethod(String activityCenter, String methodName, final Map values, final SpecialMethodListener listener) {
        try {
            String className = getSupportingActivityCentersMap().get(activityCenter);
            Object sdkPlugin = GodSDK.getInstance().getPluginObjectByClassName(className).getPluginByType(PluginType.ACTIVITYCENTER);
            String realClassName = sdkPlugin.getClass().getName();
            return ReflectUtils.invokeMethod(realClassName, methodName, new Class[]{Map.class, SpecialMethodListener.class}, sdkPlugin, new Object[]{values, listener});
        } catch (Exception e) {
            mDebug.e("callSpecialMethod " + methodName + "Exception", e);
            if (listener != null) {
                GodSDK.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus cs = CallbackStatus.obtain();
                        cs.setMainStatus(30100);
                        cs.setSubStatus(-2);
                        cs.setMsg("callSpecialMethod发生异常");
                        listener.onCallFailed(cs, null);
                    }
                });
            }
        }
        return null;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.ACTIVITYCENTER;
    }

    @Override
    public void setDebugMode(boolean enableDebug) {
        mDebugMode = enableDebug;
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
