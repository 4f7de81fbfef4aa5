package com.lanveria.audio;

/**
 * Stand-in for the native iLBC codec behind com.lanveria.audio.AudioEncoder (no served package
 * does iLBC): after init, frames pass through as 8 kHz 16-bit PCM, unencoded.
 */
public class AudioCodec {
	private static int mode = 0;

	/** mode: the iLBC frame length in ms (20 or 30). */
	public static void audio_codec_init(int frameMs) {
		mode = frameMs;
	}

	/** Copies len bytes of in to out; returns the bytes written, or -1 before init. */
	public static int audio_encode(byte[] in, int offset, int len, byte[] out, int outOffset) {
		if (mode == 0 || len <= 0) {
			return -1;
		}
		int n = Math.min(len, out.length - outOffset);
		System.arraycopy(in, offset, out, outOffset, n);
		return n;
	}
}
