/*
 * Reads SIM identity data from Android's TelephonyManager and, where the stock API exposes only
 * one card, tries vendor-specific hidden methods by reflection to reach a second slot.
 * getMainCardIMSI is the central path. isDualMode probes both slots, getMainCardIndex picks a
 * preferred slot through three reflective lookups and then by IMSI comparison, and getSubscriberId
 * maps slot 0 to the default subscriber ID and any other slot to getImsi2. getMccMncNumber turns
 * the chosen IMSI into a five-digit number, and SimEntity gathers it with the IMSI, line number
 * and Operator into a string map. Failures are swallowed and reported as -1, empty strings or null
 * rather than thrown.
 */
package com.lanveria.godsdk.core.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimUtils {

	/**
	 * Map keys written by SimEntity.parseToParamsMap; code reading that map must use these exact
	 * strings.
	 */
	public static final String IMSI = "imsi";
	public static final String PHONE = "phone";
	public static final String MCCMNC = "mccmnc";
	public static final String OPERATOR = "operator"; 

	/**
	 * 根据sim卡信息的来判断运营商，对应数据请查看Operator枚举
	 * @param context
	 * @return
	 */
	public static int getMccMncNumber(Context context) {
		// State 1 is TelephonyManager.SIM_STATE_ABSENT, so a phone with no card returns -1 before
		// any IMSI lookup.
		if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {//根据状态判断sim卡是否可用
			return -1;
		}
		String operator = SimUtils.getMainCardIMSI(context);
		Log.i("cardType", "operator="+operator);
		int mcc = -1;
		try {
			// An IMSI of 460001234567890 gives 46000. A null IMSI or one shorter than five
			// characters throws inside the try and yields -1, and leading zeros are lost in the
			// int.
			mcc = Integer.valueOf(operator.substring(0, 5)).intValue();//sim卡前五位为运营商代码
		} catch (Exception e) {
			return -1;
		}
		return mcc;
	}

	/**
	 * Returns the IMSI of the preferred card, falling back to the default TelephonyManager
	 * subscriber ID whenever the dual-card path leaves it null; the result is still null if that
	 * call returns null.
	 */
	public static String getMainCardIMSI(Context context) {
		String IMSI = null;
		try {
			boolean isDualMode = isDualMode(context);
			Log.i("cardType", "isDualMode="+isDualMode);
			if (isDualMode) {
				int mainCardIndex = getMainCardIndex(context);
				Log.i("cardType", "getMainCardIndex index="+mainCardIndex);
				// When no slot can be identified, IMSI stays null here and the default lookup
				// below fills it in.
				if (mainCardIndex != -1) {
					IMSI = getSubscriberId(mainCardIndex, context);
					Log.i("cardType", "getSubscriberId(index) IMSI="+IMSI);
				}
			} else {
				IMSI = getSubscriberId(0, context);
				Log.i("cardType", "getSubscriberId(0) IMSI="+IMSI);
				// Slot 1 goes through getImsi2, which never returns null, so IMSI is non-null
				// after this branch.
				if (IMSI == null || IMSI.length() == 0) {
					IMSI = getSubscriberId(1, context);
					Log.i("cardType", "getSubscriberId(1) IMSI="+IMSI);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (IMSI == null) {
			IMSI = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
			Log.i("cardType", "null IMSI="+IMSI);
		}
		return IMSI;
	}

	/**
	 * Because getImsi2 always returns a string, this is true exactly when slot 0's subscriber ID
	 * is non-null, even if the second value is only getImsi2's fixed default.
	 */
	public static boolean isDualMode(Context context) {
		String IMSI2 = getSubscriberId(0, context);
		String IMSI1 = getSubscriberId(1, context);
		if (IMSI2 != null && IMSI1 != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Asks three vendor APIs in order: getSmsDefaultSim, then getDefaultDataPhoneId, then the SMS
	 * manager's preferred subscription. It stops at the first that gives something other than -1.
	 * Only 0 or 1 is accepted; anything else falls through to IMSI matching.
	 */
	public static int getMainCardIndex(Context context) {
		int index = getMTK(context);
		Log.i("cardType", "getMTK index="+index);
		if (index == -1) {
		    index = getSPR(context);
		    Log.i("cardType", "getSPR index="+index);
		    if(index == -1)
		    {
		        index= getGaotong();
		        Log.i("cardType", "getGaotong index="+index);
		    }
		}
		if (index == 0 || index == 1) {
			return index;
		}
		String IMSI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		Log.i("cardType", "IMSI="+IMSI);
		// getSubscriberId(0) repeats the same default call, so a non-null IMSI matches slot 0 here
		// unless the two calls return different values; a null IMSI fails both tests and gives -1.
		if (IMSI != null && IMSI.equals(getSubscriberId(0, context))) {
			return 0;
		}
		if (IMSI != null && IMSI.equals(getSubscriberId(1, context))) {
			return 1;
		}
		return -1;
	}

	/**
	 * Slot 0 is the stock single-card subscriber ID, which may be null; every other index,
	 * including negatives, goes to getImsi2.
	 */
	public static String getSubscriberId(int index, Context context) {
		if (index == 0) {
			return ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
		}
		return getImsi2(context);
	}

	/**
	 * Tries sources in turn until one gives a non-empty string: a hidden getSubscriberIdGemini(1),
	 * a TelephonyManager fetched under the service name PhoneFactory builds for slot 1, a hidden
	 * getSimSerialNumber(1), and last the SIM operator code. If all of them fail, or anything
	 * throws, it returns the six-character default, so the result is never null.
	 */
	public static String getImsi2(Context context) {
		String result = "000000";
		try {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = null;
			// Every reflective call below passes subId 1, the second slot, as its single int
			// argument.
			Class<?>[] paramsTypes = {int.class};
			Method m;
			int subId = 1;

			if (imsi == null || "".equals(imsi)) {
				try {
					m = telManager.getClass().getDeclaredMethod("getSubscriberIdGemini", paramsTypes);
					m.setAccessible(true);
					imsi = (String) m.invoke(telManager, subId);
				} catch (Exception e) {
					// Each failing reflective step resets imsi to null so the next fallback still
					// runs.
					imsi = null;
				}

			}


			if (imsi == null || "".equals(imsi)) {
				try {
					Class<?> secPhoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
					m = secPhoneFactory.getMethod("getServiceName", String.class, int.class);
					// getServiceName is static, so invoke ignores the class object passed as
					// receiver. The returned name is looked up as a system service and cast to
					// TelephonyManager, and a wrong type throws into the catch.
					String secPhoneServiceName = (String)m.invoke(secPhoneFactory, "phone", subId);

					TelephonyManager secondMgr = (TelephonyManager) context.getSystemService(secPhoneServiceName);
					imsi = secondMgr.getSubscriberId();

				} catch (Exception e) {
					imsi = null;
				}
			}

			if (imsi == null || "".equals(imsi)) {
				try {
					m = telManager.getClass().getDeclaredMethod("getSimSerialNumber", paramsTypes);
					m.setAccessible(true);
					imsi = (String) m.invoke(telManager, subId);
				} catch (Exception e) {
					imsi = null;
				}
			}

			if (imsi == null || "".equals(imsi)) {
				imsi = telManager.getSimOperator();
			}

			if (imsi != null && !"".equals(imsi)) {
				result = imsi;
			}
		}catch (Exception e) {}

		return result;
	}

	
	/**
	 * Returns the reflected getSmsDefaultSim value. A missing method gives -1 quietly; any other
	 * failure, including a null or non-Integer result failing the cast or unboxing, is printed and
	 * also gives -1.
	 */
	private static int getMTK(Context context) {
		try {
			TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> phoneClass = Class.forName("android.telephony.TelephonyManager");
		    Method getSmsDefaultSim = phoneClass.getDeclaredMethod("getSmsDefaultSim");
		    getSmsDefaultSim.setAccessible(true);
		    return (Integer) getSmsDefaultSim.invoke(phone);
		}catch (NoSuchMethodException e) {
			return -1;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Same pattern as getMTK, but reads getDefaultDataPhoneId, the default data slot, rather than
	 * the SMS slot.
	 */
	private static int getSPR(Context context) {
		try {
			TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> phoneClass = Class.forName("android.telephony.TelephonyManager");
		    Method getDefaultDataPhoneId = phoneClass.getDeclaredMethod("getDefaultDataPhoneId");
		    getDefaultDataPhoneId.setAccessible(true);
		    return (Integer) getDefaultDataPhoneId.invoke(phone);
		}catch (NoSuchMethodException e) {
			return -1;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	 /**
	  * getDefault is static and invoked with a null receiver; getPreferredSmsSubscription is then
	  * called on the SmsManager instance it returns.
	  */
	 private static int getGaotong()
	    {
	        try {
	            Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
	            Method getDefault = smsManagerClass.getDeclaredMethod("getDefault");
	            getDefault.setAccessible(true);
	            Object smsManager = getDefault.invoke(null);
	            Method getPreferredSmsSubscription = smsManagerClass.getDeclaredMethod("getPreferredSmsSubscription");
	            getPreferredSmsSubscription.setAccessible(true);
	            return (Integer) getPreferredSmsSubscription.invoke(smsManager);
	            }catch (NoSuchMethodException e) 
	            {
	                    return -1;
	            }catch (Exception e) 
	            {
	                    e.printStackTrace();
	            }
	      return -1;
	       }
	
	/**
	 * @description get phone number
	 * @param cxt 
	 * @return String
	 */
	public static String getPhoneNumber(Context cxt) {
		// The empty string is the result both when the line number is null and when any call
		// throws.
		String result = "";

		try {
			TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
			result = tm.getLine1Number() == null ? "" : tm.getLine1Number();
			// result is never null here, so the digit filter always runs.
			result = result != null ? filterUnNumber(result) : result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @description filter the invalid string
	 * @param result string
	 * @return String 
	 */
	public static String filterUnNumber(String result) {
		// Deletes every character that is not an ASCII digit, so "+66 81-234" becomes "6681234".
		Pattern pattern = Pattern.compile("[^0-9]");
		Matcher matcher = pattern.matcher(result);
		result = matcher.replaceAll("").trim();
		return result;
	}

	/**
	 * @description get imsi string
	 * @param cxt
	 * @return String 
	 */
	public static String getImsi(Context cxt) {
		String imsi = "";
		TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike getMainCardIMSI, this reads only the default card and maps null to an empty
		// string.
		imsi = tm.getSubscriberId() == null ? "" : tm.getSubscriberId();
		return imsi;
	}

	/**
	 * 判断sim 卡信息是否存在
	 * @param context
	 * @return
	 */
	public static boolean isSimExsits(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// State 5 is TelephonyManager.SIM_STATE_READY; absent, locked or unknown states all give
		// false.
		return (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState());// 判断SIM卡的状态
	}

	/**
	 * Snapshot of SIM data taken once at construction; the fields are not refreshed afterwards.
	 */
	public static class SimEntity {
		String imsi;
		String phoneNumber;
		int mccmnc;
		Operator operator;

		public SimEntity(Context context) {
			imsi = SimUtils.getImsi(context);
			phoneNumber = SimUtils.getPhoneNumber(context);
			// mccmnc must be computed before operator, which is derived from it; -1 is passed
			// through when there is no SIM or no usable IMSI.
			mccmnc = SimUtils.getMccMncNumber(context);
			operator = Operator.getCurrentOperatorByMccMnc(context, mccmnc);
		}

		/**
		 * 将SimEntity实体解析成map
		 * @return
		 */
		public Map<String, String> parseToParamsMap() {
			Map<String, String> params = new HashMap<String, String>();
			params.put(IMSI, imsi);
			params.put(PHONE, phoneNumber);
			// Numbers are stored as decimal strings, so a missing SIM appears as "-1".
			params.put(MCCMNC, String.valueOf(mccmnc));
			params.put(OPERATOR, String.valueOf(operator.idInServer));
			return params;
		}
	}
}
