package com.lanveria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for text that Lua passes through strings. Compressed data travels as a String whose chars
 * are the bytes in a one-byte charset such as ISO-8859-1, so the caller names the charset of
 * each side.
 */
public class GZIPUtil {

	/**
	 * Turns str back into the gzip bytes with srcCharset, unzips them and decodes the text with
	 * outCharset. Throws when the bytes are not gzip data or a charset is unknown.
	 */
	public static String unzipString(String str, String srcCharset, String outCharset) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(str.getBytes(srcCharset)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString(outCharset);
	}

	/**
	 * Encodes str with srcCharset and gzips it. The bytes are returned as they are: outCharset is
	 * the charset the caller will hold them in as text, which the compression does not depend on.
	 */
	public static byte[] zipString(String str, String srcCharset, String outCharset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		try {
			gzip.write(str.getBytes(srcCharset));
		} finally {
			gzip.close();
		}
		return out.toByteArray();
	}
}
