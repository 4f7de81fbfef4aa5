package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * MD5 of files, as 32 lowercase hex digits.
 */
public class MD5Util {

	private static final String TAG = "MD5Util";
	private static final String kVerifyMD5 = "VerifyMD5";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] md5 = digest.digest();
		char[] hex = new char[md5.length * 2];
		for (int i = 0; i < md5.length; i++) {
			hex[2 * i] = HEX[(md5[i] >> 4) & 0x0f];
			hex[2 * i + 1] = HEX[md5[i] & 0x0f];
		}
		return new String(hex);
	}

	/**
	 * Checks a file against the MD5 Lua expects for it. The parameter of "VerifyMD5" is
	 * {"filePath":..., "md5":...}. The file is hashed off the Lua thread, and the answer comes back
	 * on it as the "VerifyMD5" event {"filePath", "md5" (the file's own, "" when it can't be
	 * read), "flag"}: flag 1 when the two match, case aside, and 0 otherwise, a bad parameter
	 * included.
	 */
	public static void startVerify() {
		final String param = HandlerManager.getHandlerManager().getParam(kVerifyMD5);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filePath = "";
				String md5 = "";
				int flag = 0;
				try {
					JSONObject json = new JSONObject(param);
					filePath = json.getString("filePath");
					String expected = json.getString("md5");
					md5 = getFileMD5String(new File(filePath));
					flag = md5.equalsIgnoreCase(expected.trim()) ? 1 : 0;
				} catch (Exception e) {
					Log.w(TAG, "VerifyMD5 " + param + ": " + e);
				}
				final Map<String, Object> result = new HashMap<String, Object>();
				result.put("filePath", filePath);
				result.put("md5", md5);
				result.put("flag", flag);
				Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(kVerifyMD5, new JsonUtil(result).toString());
					}
				});
			}
		}, kVerifyMD5).start();
	}
}
