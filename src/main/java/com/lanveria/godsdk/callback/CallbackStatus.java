/*
 * A mutable result that every listener receives. obtain creates a new object on each call, so
 * callbacks never share one.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * 回调结果：主状态码、子状态码、描述，以及插件附带的数据（没有时为 null）
 */
public class CallbackStatus {
	private int mMainStatus;
	private int mSubStatus;
	private String mMsg;
	/**
	 * Stays null unless setExtras is called. Facebook's getLoginExtraInfos puts the same map here
	 * that it also passes and returns.
	 */
	private Map<String, Object> mExtras;

	public static CallbackStatus obtain() {
		return new CallbackStatus();
	}

	public static CallbackStatus obtain(int mainStatus, int subStatus, String msg) {
		CallbackStatus status = new CallbackStatus();
		status.setMainStatus(mainStatus);
		status.setSubStatus(subStatus);
		status.setMsg(msg);
		return status;
	}

	public int getMainStatus() {
		return mMainStatus;
	}

	public void setMainStatus(int mainStatus) {
		mMainStatus = mainStatus;
	}

	public int getSubStatus() {
		return mSubStatus;
	}

	public void setSubStatus(int subStatus) {
		mSubStatus = subStatus;
	}

	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String msg) {
		mMsg = msg;
	}

	public Map<String, Object> getExtras() {
		return mExtras;
	}

	public void setExtras(Map<String, Object> extras) {
		mExtras = extras;
	}

	@Override
	public String toString() {
		// Extras print through the map's own toString, or as "null".
		return "CallbackStatus [main=" + mMainStatus + ", sub=" + mSubStatus + ", msg=" + mMsg
				+ ", extras=" + mExtras + "]";
	}
}
