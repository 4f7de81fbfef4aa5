/*
 * Forwards the host activity's lifecycle to registered plugin listeners. Each static method calls
 * every listener in the order they were added. The list is copy-on-write, so a listener added
 * during a dispatch does not disturb that loop and is first called on the next event. A listener
 * that throws stops the rest from hearing that event.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把宿主 Activity 的生命周期转发给各插件登记的监听器（GodSDK.initSDK 时登记）。
 */
public class ActivityAgent {

	/**
	 * 插件关心的生命周期回调，只需覆盖用到的方法
	 */
	public interface ActivityLifeCycleListener {
		/**
		 * Every default does nothing, so a plugin overrides only the events it needs. Facebook
		 * overrides only onActivityResult.
		 */
		default void onCreate(Activity activity) {
		}

		default void onStart(Activity activity) {
		}

		default void onRestart(Activity activity) {
		}

		default void onResume(Activity activity) {
		}

		default void onPause(Activity activity) {
		}

		default void onStop(Activity activity) {
		}

		default void onDestroy(Activity activity) {
		}

		default void onNewIntent(Activity activity, Intent intent) {
		}

		default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		}
	}

	/**
	 * Copy-on-write means each add copies the list. Iteration needs no lock and sees a snapshot.
	 */
	private static final List<ActivityLifeCycleListener> sListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

	/**
	 * 插件没有生命周期监听器时传入 null，忽略；同一监听器只登记一次
	 */
	public static void addListener(ActivityLifeCycleListener listener) {
		// Duplicates are found with equals. A null listener is ignored.
		if (listener != null && !sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static void onCreate(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onCreate(activity);
		}
	}

	public static void onStart(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onStart(activity);
		}
	}

	public static void onRestart(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onRestart(activity);
		}
	}

	public static void onResume(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onResume(activity);
		}
	}

	public static void onPause(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onPause(activity);
		}
	}

	public static void onStop(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onStop(activity);
		}
	}

	public static void onDestroy(Activity activity) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onDestroy(activity);
		}
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		for (ActivityLifeCycleListener l : sListeners) {
			l.onNewIntent(activity, intent);
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Forwarding activity results lets plugins such as Facebook receive the answers of the
		// screens they started.
		for (ActivityLifeCycleListener l : sListeners) {
			l.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
