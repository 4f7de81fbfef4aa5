/*
 * Declares the activity-center operations, each taking a JSON string and offered in two overloads:
 * one without a center name and one naming it explicitly. getSupportingActivityCenters and
 * getDefaultActivityCenter expose the valid names. The calls return void, so their results depend
 * on the listener set by setActivityCenterListener, and special methods go through
 * callSpecialMethod.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityCenterListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface IActivityCenterPlugin extends IPlugin {

	void getNumOfActivity(Activity activity, String json);

	void getNumOfActivity(Activity activity, String json, String activityCenter);

	void switchServer(Activity activity, String json);

	void switchServer(Activity activity, String json, String activityCenter);

	void forcePushing(Activity activity, String json);

	void forcePushing(Activity activity, String json, String activityCenter);

	void displayActivityCenter(Activity activity, String json);

	void displayActivityCenter(Activity activity, String json, String activityCenter);

	/**
	 * The request methods here return void, so this listener is where their outcomes can be
	 * delivered.
	 */
	void setActivityCenterListener(ActivityCenterListener listener);

	Set<String> getSupportingActivityCenters();

	String getDefaultActivityCenter();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String activityCenter, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String activityCenter, String methodName, Map params, SpecialMethodListener listener);
}
