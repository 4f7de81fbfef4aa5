/*
 * Operations of an activity-center plugin: four actions that each take the Activity, a JSON string
 * of params and a listener for the result, plus getActivityCenter, which returns a String.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityCenterListener;

public interface ActivityCenterPluginProtocol {

	void getNumOfActivity(Activity activity, String json, ActivityCenterListener listener);

	void switchServer(Activity activity, String json, ActivityCenterListener listener);

	void forcePushing(Activity activity, String json, ActivityCenterListener listener);

	void displayActivityCenter(Activity activity, String json, ActivityCenterListener listener);

	String getActivityCenter();
}
