package com.lanveria.engine.device;

/**
 * Owns the permission request code that Device.init hands in; answers to it are used up here.
 */
public class PermissionsImpl {
	private static int requestCode = -1;

	public static void init(int code) {
		requestCode = code;
	}

	public static boolean onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		return code == requestCode;
	}
}
