/*
 * On each received broadcast, while a BSSID is reported, copies the Wi-Fi connection RSSI into the
 * static strength field that getStrength returns. The field reads 0 until then, and keeps its last
 * value when no BSSID is present.
 */
package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;
    public static int strength = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getWifiInfo reads mContext, so it must be set before that call.
        mContext = context;
        System.out.println("Wifi发生变化");
        getWifiInfo();
    }

    private void getWifiInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }

        if (wifiInfo.getBSSID() != null) {
            String ssid = wifiInfo.getSSID();
            strength = wifiInfo.getRssi();
            // The platform's four-level bucket, the SSID and the link speed are only logged; only
            // the RSSI is kept.
            int level = WifiManager.calculateSignalLevel(strength, 4);
            int speed = wifiInfo.getLinkSpeed();
            String units = WifiInfo.LINK_SPEED_UNITS;
            Log.v("WifiChangeBroadcastReceiver", "ssid=" + ssid + ",rssi=" + strength + ",signalLevel=" + level + ",speed=" + speed
                    + ",units=" + units);
        }
    }
    
    public static int getStrength() {
        return strength;
    }
}
