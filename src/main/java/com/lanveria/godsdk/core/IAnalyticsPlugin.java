/*
 * Declares the analytics hooks: session resume and pause per Activity, a process-kill notice,
 * named events with optional string parameters, and error reports given as text or as a Throwable.
 * Unlike the other plugin interfaces, it has no listener setter, and its special-method overloads
 * are keyed by a category.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;

public interface IAnalyticsPlugin extends IPlugin {

	void setSessionContinueMillis(long value);

	/**
	 * Meant to be paired with onPauseSession for the same Activity; setSessionContinueMillis
	 * supplies a duration in milliseconds.
	 */
	void onResumeSession(Activity activity);

	void onPauseSession(Activity activity);

	void onKillProcess(Context context);

	void onEvent(Activity activity, String eventId);

	void onEvent(Activity activity, String eventId, Map<String, String> params);

	void setCatchUncaughtExceptions(Context context, boolean catchException);

	void reportError(Context context, String fileName, String info);

	void reportError(Context context, String fileName, Throwable throwable);

	String getAnalyticName();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String category, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String category, String methodName, Map params, SpecialMethodListener listener);
}
