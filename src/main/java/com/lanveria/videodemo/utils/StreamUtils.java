/*
 * Closes an input stream quietly: a null stream is skipped and a failed close is ignored.
 */
package com.lanveria.videodemo.utils;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	public static void closeInputStream(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
