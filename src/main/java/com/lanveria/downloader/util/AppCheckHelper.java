/*
 * Handles package requests that arrive as a Message whose bundle holds a JSON string under "data".
 * One handler launches an installed app by package name. The other two build a flat string map
 * (always "package_exist", plus version code, version name and package name when found) and post
 * it to the Lua side on the Lua thread through HandlerManager.luaCallEvent. The String-based
 * helpers query PackageManager, treating an unknown package as absent. Any exception in a handler
 * is printed and swallowed, so bad input produces no event at all.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.util.JsonUtil;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppCheckHelper {

    /**
     * Launches only when isAppInstalled finds the package; getLaunchIntentForPackage returns null
     * for a package with no launcher activity, and safedkStartActivity then does nothing.
     */
    public static void startNewApp(Context context, Message msg) {
        try {
            String dataStr = msg.getData().getString("data");
            JSONObject jsonData = new JSONObject(dataStr);
            String packageName = jsonData.getString("package_name");
            if (isAppInstalled(context, packageName)) {
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                safedkStartActivity(context, startIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getAppInfo(Context context, Message msg) {
        try {
            String dataStr = msg.getData().getString("data");
            JSONObject jsonData = new JSONObject(dataStr);
            String packageName = jsonData.getString("package_name");
            PackageInfo info = getAppInfo(context, packageName);
            Map<String, String> info_map = new HashMap<String, String>();
            if (info != null) {
                info_map.put("package_exist", "true");
                // Concatenating with "" turns the int versionCode into a string, because the map
                // holds only strings.
                info_map.put("package_version_code", info.versionCode + "");
                info_map.put("package_version_name", info.versionName);
                info_map.put("package_name", info.packageName);
            } else {
                info_map.put("package_exist", "false");
            }

            // The map is built on the calling thread, and only the serialised JSON is handed to
            // the Lua thread. The variable is final so the anonymous Runnable can capture it.
            final JsonUtil jsonUtil = new JsonUtil(info_map);
            GameActivity.mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("getInstalledAppInfo", jsonUtil.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getApkInfo(Context context, Message msg) {
        try {
            String dataStr = msg.getData().getString("data");
            JSONObject jsonData = new JSONObject(dataStr);
            String apkPath = jsonData.getString("apk_path");
            // getPackageArchiveInfo returns null when the file is missing or cannot be parsed as a
            // package, which is reported as "package_exist" = "false".
            PackageInfo info = getUninstalledApkInfo(context, apkPath);
            Map<String, String> info_map = new HashMap<String, String>();
            if (info != null) {
                info_map.put("package_exist", "true");
                info_map.put("package_version_code", info.versionCode + "");
                info_map.put("package_version_name", info.versionName);
                info_map.put("package_name", info.packageName);
            } else {
                info_map.put("package_exist", "false");
            }

            final JsonUtil jsonUtil = new JsonUtil(info_map);
            GameActivity.mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    // A different event name from getAppInfo lets the Lua side tell an
                    // installed-app reply from an APK-file reply, since both carry the same keys.
                    HandlerManager.getHandlerManager().luaCallEvent("getUninstallApkInfo", jsonUtil.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            // The result is only checked for null, so the GET_ACTIVITIES flag just decides what
            // extra data is loaded. A missing package throws NameNotFoundException and leaves
            // installed false.
            PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }

    public static PackageInfo getAppInfo(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static PackageInfo getUninstalledApkInfo(Context context, String path) {
        final PackageManager packageManager = context.getPackageManager();
        // Nothing is caught here, so an exception goes to the caller; in getApkInfo the outer
        // catch absorbs it.
        return packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        // The log line is written before the null check, so every call logs even when no activity
        // is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
