/*
 * Converts an int to and from four bytes, most significant byte first.
 */
package com.lanveria.videodemo.utils;

/**
 * The packet length prefix: 4 bytes, big-endian, counting itself.
 */
public class ProtoBufParser {
	/**
	 * Each byte is masked with 0xff so that a negative byte does not sign-extend; b needs four
	 * bytes from offset.
	 */
	public static int bytesToInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8)
				| (b[offset + 3] & 0xff);
	}

	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
}
