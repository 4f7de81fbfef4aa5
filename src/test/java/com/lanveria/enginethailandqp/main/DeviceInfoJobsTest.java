/*
 * Exercises the Java jobs Lua calls for device and app facts, and checks their answers in Dict.
 * The jobs covered are phone model, versions, MAC, APK digest and install time, the channel
 * comment in the APK, parameters from a link that opens the game, battery level and memory. Each
 * test starts the game with LuaHost.start, sets the device state through Robolectric shadows,
 * calls a job by name, then reads Dict. Keys that the same JVM's earlier tests may have filled are
 * cleared first, so only fresh answers pass.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.lanveria.engine.made.Dict;
import com.lanveria.util.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device and app info, battery and memory: run as Lua runs them from the started Game. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {
	/**
	 * The Dict table where initLocalInfoForLua and the other terminal jobs write their fields.
	 */
	private static final String TABLE = "TerminalInfoTable";

	// the phone, the app and the installed APK, as Lua reads them
	@Test
	public void phoneAndAppInfoReachLua() throws Exception {
		for (String key : new String[] {"phone_model", "sdk_version", "app_version_name", "app_version_code", "mac", "apk_md5", "apkInstallTime"}) {
			Dict.setString(TABLE, key, null);
		}
		Dict.setString("systemInfo", "phoneInfo", null);
		// -1 marks the state as unset, so the later check for 0 proves checkAppFirstInstall wrote
		// it.
		Dict.setInt("appInstall", "installState", -1);
		Game game = LuaHost.start();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// getMachineId and getPhoneInfo report this shadowed Wi-Fi MAC.
		shadowOf(wifi).setMacAddress("a4:5e:60:12:34:56");
		shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		LuaHost.call(game, "getMachineId", null);
		assertEquals("{\"machineId\":\"a4:5e:60:12:34:56\"}", LuaHost.result("getMachineId"));
		LuaHost.call(game, "getPhoneInfo", null);
		JSONObject phone = new JSONObject(Dict.getString("systemInfo", "phoneInfo"));
		assertEquals(Build.MODEL, phone.getString("phoneModel"));
		// 1.0.0 and 1 are the test app's version name and code, as the jobs report them.
		assertEquals("1.0.0", phone.getString("versionName"));
		assertEquals("a4:5e:60:12:34:56", phone.getString("deviceId"));
		assertEquals(Build.VERSION.SDK_INT, phone.getInt("sdkVersion"));

		LuaHost.call(game, "initLocalInfoForLua", null);
		LuaHost.call(game, "getLocalMacAddressForLua", null);
		LuaHost.call(game, "getApkMd5", null);
		LuaHost.call(game, "getApkInstallTime", null);
		LuaHost.call(game, "checkAppFirstInstall", null);
		assertEquals(Build.MODEL, Dict.getString(TABLE, "phone_model"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), Dict.getString(TABLE, "sdk_version"));
		assertEquals("1.0.0", Dict.getString(TABLE, "app_version_name"));
		assertEquals("1", Dict.getString(TABLE, "app_version_code"));
		assertEquals("a4:5e:60:12:34:56", Dict.getString(TABLE, "mac"));
		// The job's digest must equal a full-file MD5 of the installed APK, computed here by md5.
		assertEquals(md5(new File(game.getPackageResourcePath())), Dict.getString(TABLE, "apk_md5"));
		// the install time the first start recorded, in seconds
		long installed = Long.parseLong(Dict.getString(TABLE, "apkInstallTime"));
		// Compared with currentTimeMillis divided by 1000, because the value is in seconds, not
		// milliseconds.
		assertTrue(installed > 0 && installed <= System.currentTimeMillis() / 1000);
		assertEquals(0, Dict.getInt("appInstall", "installState", -1));
		// ToolKit's machine id: the Android id, as every device reads the same MAC from Android 6
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
		assertEquals("5a1c0ffee0d15ea5", ToolKit.getMachineId());
	}

	// the channel number in the APK's zip comment, and a copy of the APK without it
	@Test
	public void apkChannelCommentIsReadAndResetInACopy() throws Exception {
		Game game = LuaHost.start();
		File apk = new File(game.getPackageResourcePath());
		// Saved so finally can cut the APK back to its own size.
		long length = apk.length();
		File copy = new File(game.getCacheDir(), "base.apk");
		// Deleted first, so the size check can't pass on a copy left by an earlier run.
		copy.delete();
		Dict.setString("resetApkComments", "resetApkComments_parm", null);
		try {
			// the channel build's comment: value 20240607, its length 4, the flag
			byte[] comment = {(byte) 0xdf, (byte) 0xd8, 0x34, 0x01, 4, 0, 'b', 'o', 'y', 'a', 'a'};
			// A ZIP file ends with a two-byte little-endian comment length. Here it is zero, the
			// APK's last two bytes, which finally restores. Writing {11, 0} over it and then the
			// 11 comment bytes gives the APK a valid 11-byte comment.
			try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
				f.seek(length - 2);
				f.write(new byte[] {(byte) comment.length, 0});
				f.write(comment);
			}
			LuaHost.call(game, "getApkComments", null);
			assertEquals("20240607", Dict.getString("apkInfo", "apkComments"));

			// a call without destApkPath does nothing
			LuaHost.call(game, "resetApkComments", null);
			// The first call had no destApkPath; this one names the copy, which must match the
			// APK's size with only the comment length zeroed.
			LuaHost.call(game, "resetApkComments", "{\"destApkPath\":\"" + copy.getAbsolutePath() + "\"}");
			assertEquals(apk.length(), copy.length());
			try (RandomAccessFile f = new RandomAccessFile(copy, "r")) {
				// copy.length() - 11 - 2 is where the length field sits. readShort reads its two
				// bytes, and 0 reads the same in either byte order.
				f.seek(copy.length() - comment.length - 2);
				assertEquals(0, f.readShort());
			}
			try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
				f.seek(apk.length() - comment.length - 2);
				// The original keeps its comment: the low byte of the length is still 11.
				assertEquals(comment.length, f.read());
			}
		} finally {
			// Cuts off the appended comment and zeros the length again, even if an assertion
			// failed, so later tests read an APK without a comment.
			try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
				f.setLength(length);
				f.seek(length - 2);
				f.write(new byte[] {0, 0});
			}
		}
		LuaHost.call(game, "getApkComments", null);
		// With no comment left, the job answers an empty string.
		assertEquals("", Dict.getString("apkInfo", "apkComments"));
	}

	// a link that opens the game hands its code to Lua once
	@Test
	public void callAppParamFromALinkReachesLuaOnce() throws Exception {
		Game game = LuaHost.start();
		// Without a link, the parameters are an empty JSON object.
		LuaHost.call(game, "getCallAppParam", null);
		assertEquals("{}", Dict.getString("getCallAppParam", "param"));

		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause, new intent, then resume, the order in which Android hands a new intent to an
		// activity that is already running.
		instrumentation.callActivityOnPause(game);
		instrumentation.callActivityOnNewIntent(game,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lanveriaqp://open?boyaadfqpcode=ROOM42")));
		instrumentation.callActivityOnResume(game);
		LuaHost.call(game, "getCallAppParam", null);
		assertEquals("{\"boyaadfqpcode\":\"ROOM42\"}", Dict.getString("getCallAppParam", "param"));
		// The code is handed over once: a second read answers an empty string.
		LuaHost.call(game, "getCallAppParam", null);
		assertEquals("", Dict.getString("getCallAppParam", "param"));
	}

	// the battery's charge on each change while the receiver stays; a broadcast without a scale fails
	@Test
	public void batteryLevelIsReportedOnEachChange() throws Exception {
		Dict.setString("updateBatteryInfo", "updateBatteryInfo_result", null);
		Game game = LuaHost.start();
		Context app = RuntimeEnvironment.getApplication();
		// A sticky broadcast reaches a receiver when it registers, so GetBatteryLevel sees 45 /
		// 100 = 0.45 while charging.
		app.sendStickyBroadcast(battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING));

		LuaHost.call(game, "GetBatteryLevel", null);
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("{\"batteryLevel\":0.45,\"isCharging\":1}", LuaHost.result("updateBatteryInfo"));
		assertEquals(0, Dict.getInt("updateBatteryInfo", "CallResult", -1));

		// A plain broadcast reaches only a receiver that is still registered, which proves the
		// receiver stayed: 80 / 100 = 0.8, not charging.
		app.sendBroadcast(battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("{\"batteryLevel\":0.8,\"isCharging\":0}", LuaHost.result("updateBatteryInfo"));

		// Level with no scale: the job fails with CallResult 1, and LuaEventCall names the event
		// that failed.
		Intent noScale = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30);
		app.sendStickyBroadcast(noScale);
		LuaHost.call(game, "updateBatteryInfo", null);
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("updateBatteryInfo", Dict.getString("LuaEventCall", "LuaEventCall"));
		assertEquals(1, Dict.getInt("updateBatteryInfo", "CallResult", -1));
	}

	// total and free memory in bytes
	@Test
	public void memoryIsReportedInBytes() throws Exception {
		Game game = LuaHost.start();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 3L << 30 = 3221225472 bytes and 1L << 30 = 1073741824 bytes, the numbers the JSON must
		// carry unchanged.
		info.totalMem = 3L << 30;
		info.availMem = 1L << 30;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

		LuaHost.call(game, "getMemory", null);
		assertEquals("{\"availMemory\":1073741824,\"totalMemory\":3221225472}", LuaHost.result("getMemory"));
		LuaHost.call(game, "getAvailMemoryForLua", null);
		// getAvailMemoryForLua answers under getAvailMemory, not under its own name.
		assertEquals("{\"availMemory\":1073741824}", LuaHost.result("getAvailMemory"));
		assertEquals(0, Dict.getInt("getAvailMemory", "CallResult", -1));
	}

	private static Intent battery(int level, int scale, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	private static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (FileInputStream in = new FileInputStream(file)) {
			digest.update(in.readAllBytes());
		}
		// BigInteger(1, ...) reads the digest as positive, and %032x pads leading zeros to the 32
		// hex digits of an MD5.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
