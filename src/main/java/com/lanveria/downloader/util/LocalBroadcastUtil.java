/*
 * Wraps one static LocalBroadcastManager for broadcasts inside the app. Either register method
 * creates it from the context it is given. unregisterReceiver and sendBroadcast do nothing until a
 * registration has happened, so a download update sent before any receiver is registered is
 * dropped. Download updates use the UPDATE action and carry the percentage under
 * "download_progress".
 */
package com.lanveria.downloader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Describe:本地广播
 */
public class LocalBroadcastUtil {
    private static final String TAG = "LocalBroadcastUtil";
    public static final String LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE = "com.lanveria.download.UPDATE";
    /**
     * Whichever context reaches a register method first supplies the manager that every later call
     * uses.
     */
    private static LocalBroadcastManager mManager;

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (mManager == null) {
            mManager = LocalBroadcastManager.getInstance(context);
        }
        mManager.registerReceiver(receiver, filter);
    }

    public static void registerDownloadUpdateReceiver(Context context, BroadcastReceiver receiver) {
        if (mManager == null)
            mManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        // Receivers registered here get only intents with the download UPDATE action.
        filter.addAction(LocalBroadcastUtil.LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE);
        mManager.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (mManager != null)
            mManager.unregisterReceiver(receiver);
    }

    public static void sendBroadcast(Intent intent) {
        if (mManager != null)
            mManager.sendBroadcast(intent);
    }

    public static void sendDownloadUpdateBroadcast(int currentPrecent) {
        Intent intent = new Intent(LocalBroadcastUtil.LOCAL_DOWNLOAD_BROADCAST_ACTION_UPDATE);
        // Receivers read the percentage back as an int extra under "download_progress".
        intent.putExtra("download_progress", currentPrecent);
        sendBroadcast(intent);
    }
}
