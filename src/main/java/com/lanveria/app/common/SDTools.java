package com.lanveria.app.common;

import android.os.Environment;

public class SDTools {
	/** True when external storage is mounted for reading and writing. */
	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
