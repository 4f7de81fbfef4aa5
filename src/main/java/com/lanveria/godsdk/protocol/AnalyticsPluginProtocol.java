/*
 * Analytics plugin operations: per-Activity session resume and pause with a continuation window in
 * milliseconds, a process-kill notice, events by id with optional string parameters, toggling
 * uncaught-exception capture, error reports from text or a Throwable, and the analytics name.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public interface AnalyticsPluginProtocol {

	void setSessionContinueMillis(long value);

	void onResumeSession(Activity activity);

	void onPauseSession(Activity activity);

	void onKillProcess(Context context);

	void onEvent(Activity activity, String eventId);

	void onEvent(Activity activity, String eventId, Map<String, String> params);

	void setCatchUncaughtExceptions(Context context, boolean catchException);

	void reportError(Context context, String fileName, String info);

	void reportError(Context context, String fileName, Throwable throwable);

	String getAnalyticName();
}
