/*
 * Provides init(), onPause() and onResume() hooks, every one of them empty.
 */
package com.lanveria.engine.device;

public class SensorImpl {

	public static void init() {
		// do nothing
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
