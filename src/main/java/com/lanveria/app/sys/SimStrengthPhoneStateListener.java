/*
 * Listens for cellular signal updates, converts the GSM reading from ASU to dBm and keeps the
 * latest value in the static strength field that getStrength exposes; it reads 0 before the first
 * update.
 */
package com.lanveria.app.sys;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

public class SimStrengthPhoneStateListener extends PhoneStateListener {
    
    /**
     * MIN_RSSI and MAX_RSSI bound the dBm range that calculateSignalLevel maps linearly onto
     * levels.
     */
    private final int MIN_RSSI = -100;
    
    
    private final int MAX_RSSI = -55;
    public static int strength = 0;
    
    @Override
    public void onSignalStrengthChanged(int asu) {
        super.onSignalStrengthChanged(asu);
    }
    
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        int asu = 0;
        int dBm = -113;
        // Example: ASU 20 gives -73 dBm. ASU 99 (unknown) and a null reading leave -113 dBm, the
        // value of ASU 0 (no signal), in the bottom level.
        if (signalStrength != null && signalStrength.getGsmSignalStrength() != 99) {
            asu = signalStrength.getGsmSignalStrength();
            dBm = 2 * asu - 113; // Dbm = -113 dBm + ASU × 2
        }
        strength = dBm;
        Log.v("SimStrengthPhoneStateListener", "ASU=" + asu + ",dBm=" + dBm + ",level=" + calculateSignalLevel(dBm, 4));
    }
    
    public static int getStrength() {
        return strength;
    }
    
    /**
     * Example: -73 dBm with 4 levels gives (27 * 3) / 45 = 1.8, truncated to 1; -100 or less gives
     * 0, and -55 or more gives 3. The level is only logged.
     */
    public int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);
            return (int) ((rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }
    
}
