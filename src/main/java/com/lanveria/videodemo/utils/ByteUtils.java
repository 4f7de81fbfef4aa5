/*
 * Concatenates two byte arrays into a new array, head first, and leaves both inputs unchanged.
 */
package com.lanveria.videodemo.utils;

public class ByteUtils {
	public static byte[] append(byte[] head, byte[] tail) {
		byte[] all = new byte[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}
}
