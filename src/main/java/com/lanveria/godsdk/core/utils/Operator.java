/*
 * Maps the MCC+MNC number of an IMSI to a carrier by a linear search over the constants in
 * declaration order; the first match wins.
 */
package com.lanveria.godsdk.core.utils;

import android.content.Context;

/**
 * SIM 卡运营商，按 IMSI 前五位（MCC+MNC）识别；idInServer 是下单接口中运营商的编号。
 */
public enum Operator {
	CHINA_MOBILE(1, 46000, 46002, 46004, 46007),
	CHINA_UNICOM(2, 46001, 46006, 46009),
	CHINA_TELECOM(3, 46003, 46005, 46011),
	/**
	 * Has no codes, so the search never matches it and it serves only as the fallback.
	 */
	UNKNOWN(0);

	final int idInServer;
	private final int[] mMccMncs;

	Operator(int idInServer, int... mccMncs) {
		this.idInServer = idInServer;
		mMccMncs = mccMncs;
	}

	public int getIdInServer() {
		return idInServer;
	}

	public static Operator getCurrentOperator(Context context) {
		return getCurrentOperatorByMccMnc(context, SimUtils.getMccMncNumber(context));
	}

	/**
	 * @param mccMnc 如 46000；-1（无 SIM 卡）或未知号段得到 UNKNOWN
	 */
	public static Operator getCurrentOperatorByMccMnc(Context context, int mccMnc) {
		// Example: 46001 is found in CHINA_UNICOM, whose idInServer is 2; -1 matches no list and
		// gives UNKNOWN with id 0.
		for (Operator operator : values()) {
			for (int value : operator.mMccMncs) {
				if (value == mccMnc) {
					return operator;
				}
			}
		}
		return UNKNOWN;
	}
}
