/*
 * Exposes a single static Init() entry point that does no work.
 */
package com.lanveria.engine.device;

public class RawAudioRecorder {

	public static void Init() {
		// do nothing
	}
}
