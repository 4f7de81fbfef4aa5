/*
 * Both getSign overloads turn their input into a String map and pass it through join, then md5.
 * The HashMap form never appends a key, while the JSONObject form appends appkey whenever it is
 * non-null.
 */
package com.lanveria.godsdk.core.utils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 下单参数签名：参数按键名排序后拼成 "k1=v1&k2=v2"，（有 appkey 时再接上 "&key=appkey"），
 * 取其 UTF-8 字节的 MD5，小写十六进制。
 */
public class SignUtils {

	public static String getSign(HashMap<String, String> params) {
		return md5(join(params, null));
	}

	public static String getSign(JSONObject params, String appkey) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, params.optString(key));
		}
		return md5(join(map, appkey));
	}

	private static String join(Map<String, String> params, String appkey) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Natural String order compares UTF-16 code units, so uppercase keys come first: keys b,
		// a, B join as B, a, b. {a:1, b:2} with appkey k gives "a=1&b=2&key=k", and an empty map
		// with appkey k gives "&key=k".
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value is appended as the text "null".
			sb.append(key).append('=').append(params.get(key));
		}
		if (appkey != null) {
			sb.append("&key=").append(appkey);
		}
		return sb.toString();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes from sign-extending, so each byte gives exactly
				// two hex digits and the 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
