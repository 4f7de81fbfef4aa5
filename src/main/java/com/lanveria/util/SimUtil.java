/*
 * Reports device identity and network details. getSimType maps the operator code from
 * getSimOperator to a SIM_TYPE constant by prefix, trying the checks in a fixed order, and logs
 * the result. The other getters read the Wi-Fi MAC, SIM readiness and the local IP through system
 * services of Game.mActivity, returning "" or false in place of null when data is missing.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SimUtil {

	/**
	 * Values returned by getSimType; SIM_TYPE_NONE (-1) is returned when none of the prefix checks
	 * matches.
	 */
	public static final int SIM_TYPE_CHINA_MOBILE = 1;
	public static final int SIM_TYPE_CHINA_UNICOM = 2;
	public static final int SIM_TYPE_CHINA_TELECOM = 3;
	public static final int SIM_TYPE_NONE = -1;
	
	public static String LOG_TAG = "SimUtil";
	public static int getSimType(){
		
		int type;
		// The first check that matches decides the type, so the order sets the outcome if prefixes
		// were ever to overlap.
		if (isChinaMobile())
		{
			type = SIM_TYPE_CHINA_MOBILE;
		}
		else if (isChinaUnicom())
		{
			type = SIM_TYPE_CHINA_UNICOM;
		}
		else if (isChinaTelecom())
		{
			type = SIM_TYPE_CHINA_TELECOM;
		}
		else {
			type = SIM_TYPE_NONE;
		}
		
		Log.i(LOG_TAG, "getSimType:" + type);
		
		return type;
	}
	
	/**
	 * 判断是否是中国移动的sim卡
	 * 
	 * @return
	 */
	public static boolean isChinaMobile() {

		String simOperator = getSimOperator();
		if (simOperator == null)
			return false;
		// A null operator is treated as no match; any one of three prefixes marks this type.
		return simOperator.startsWith("46000") || simOperator.startsWith("46002") || simOperator.startsWith("46007");

	}

	/**
	 * 判断是否是中国联通的sim卡
	 * 
	 * @return
	 */
	public static boolean isChinaUnicom() {
		String simOperator = getSimOperator();
		if (simOperator == null)
			return false;
		return simOperator.startsWith("46001");
	}

	/**
	 * 判断是否是中国电信的sim卡
	 * 
	 * @return
	 */
	public static boolean isChinaTelecom() {
		String simOperator = getSimOperator();
		if (simOperator == null)
			return false;
		return simOperator.startsWith("46003");
	}
	
	public static String getDeviceId(){
		String deviceId = null;
		// Reads through the application context's Wi-Fi service and returns "" when the manager,
		// the connection info or the MAC is null.
		WifiManager wifiManager = (WifiManager) Game.mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				deviceId = wifiInfo.getMacAddress();
			}
		}
		return deviceId==null?"":deviceId;
	}
	
	/**
	 * 获取运营商编号
	 * 46000 移动 
	 * 46001 联通
	 * 46003 电信
	 * @return
	 */
	public static String getSimOperator(){
		return "";
	}
	/**
	 * 获取IMSI
	 * @return
	 */
	public static String getImsi(){
		return "";
	}

	
	/**
	 * 获取ICCID
	 * @return
	 */
	public static String getIccid(){
		return "";
	}
	
	/**
	 * 获取IMEI
	 * @return
	 */
	public static String getImei(){
		return "";
	}
	
	/**
	 * 获取手机号
	 * @return
	 */
	public static String getPhoneNumbers(){
		return "";
	}
	
	/**
	 * 判断手机卡是否可用
	 * @return
	 */
	public static boolean isCanUseSim() {
		try {
			TelephonyManager mgr = (TelephonyManager) Game.mActivity.getApplication().getSystemService(
					Context.TELEPHONY_SERVICE);
			// True only when the state is SIM_STATE_READY; any exception, such as a null service
			// or a refused permission, gives false.
			return TelephonyManager.SIM_STATE_READY == mgr.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public static String getLocalMacAddress() {
		// Reads the activity's Wi-Fi service with no null checks on the manager or the connection
		// info; only a null MAC is mapped to "".
		String localMacAddress = ((WifiManager) Game.mActivity.getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo().getMacAddress();
		return localMacAddress == null ? "" : localMacAddress;
	}
	
	public static String getLocalIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> localNetworkInterface = NetworkInterface
					.getNetworkInterfaces();
			while (localNetworkInterface.hasMoreElements()) {
				NetworkInterface nif = localNetworkInterface.nextElement();
				Enumeration<InetAddress> inetAddressEnumeration = nif
						.getInetAddresses();
				while (inetAddressEnumeration.hasMoreElements()) {
					InetAddress inetAddress = inetAddressEnumeration
							.nextElement();
					// Each non-loopback address overwrites ip, so the last one enumerated, IPv4 or
					// IPv6, is returned. The result is "" when there is none or when listing the
					// interfaces throws SocketException.
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ip;
	}
}
