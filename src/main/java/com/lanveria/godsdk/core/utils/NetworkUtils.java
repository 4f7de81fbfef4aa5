/*
 * Static readers for SIM, device and network facts. Each method catches its own exceptions and
 * maps failure or a null value to "", with two differences: getPhoneNumber returns SimUtils'
 * result as is without a try/catch here, and getHostIp yields null.
 */
package com.lanveria.godsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 下单时上报的设备与网络信息。读不到（无权限、无 SIM 卡等）时返回空串。
 */
public class NetworkUtils {

	public static String getPhoneNumber(Context context) {
		return SimUtils.getPhoneNumber(context);
	}

	public static String getImsi(Context context) {
		try {
			return SimUtils.getImsi(context);
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMainCardICCID(Context context) {
		try {
			// getSimSerialNumber and getDeviceId need the phone-state permission; the
			// SecurityException thrown without it falls into the catch and gives "".
			String iccid = getTelephonyManager(context).getSimSerialNumber();
			return iccid == null ? "" : iccid;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMEI(Context context) {
		try {
			String imei = getTelephonyManager(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMAC(Context context) {
		try {
			// Fetched from the application context so the WifiManager is not tied to an Activity;
			// a null from getMacAddress becomes "".
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return 当前网络类型的名字（如 "WIFI"、"MOBILE"），没有网络时为空串
	 */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network that is active but not connected, such as one still connecting, also gives
			// "".
			return info == null || !info.isConnected() ? "" : info.getTypeName();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return 本机第一个非回环的 IPv4 地址，没有时为 null
	 */
	public static String getHostIp() {
		try {
			// Interfaces and their addresses are scanned in enumeration order, and the first
			// non-loopback IPv4 address wins while IPv6 ones are skipped. Any exception ends the
			// scan with null.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Callers wrap this in try/catch, so a failed lookup or cast ends in their "" result.
	 */
	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
