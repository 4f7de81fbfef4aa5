/*
 * One callback with a CallbackStatus and the activity-center string.
 */
package com.lanveria.godsdk.callback;

public interface ActivityCenterListener {

	void onCallBack(CallbackStatus status, String activityCenter);
}
