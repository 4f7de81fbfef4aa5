/*
 * Offers init(), onPause() and onResume() hooks, and each one has an empty body.
 */
package com.lanveria.engine.device;

public class PowerInfoImpl {

	public static void init() {
		// do nothing
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
