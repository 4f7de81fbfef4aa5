/*
 * Puts Game's network, clipboard, brightness, orientation, sensor, vibration and frame-rate calls
 * through the same route Lua uses. The device side is set up with Robolectric shadows:
 * connectivity and Wi-Fi state, broadcasts, clipboard contents, sensor events and the clock. Each
 * test then reads what the game wrote, either in Dict or on the window, activity or system
 * service. Most answers are read straight after LuaHost.call, because that call waits on the Lua
 * thread. lastFrameMillis drives the engine view's renderer by hand to measure how long a
 * throttled frame takes.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanveria.engine.made.Dict;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Network state, clipboard, screen: run as Lua runs them from the started Game. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndScreenJobsTest {

	// Wi-Fi, 4G, then no network at all, through each of Lua's network calls
	@Test
	public void networkStateFollowsTheConnection() throws Exception {
		Game game = LuaHost.start();
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing first means only the Wi-Fi network set up next is known to the manager.
		shadowOf(cm).clearAllNetworks();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		LuaHost.call(game, "GetNetworkAvailability", null);
		// These two calls answer 0 while a network is up, and 1 when there is none, as shown at
		// the end.
		assertEquals("{\"isNetwork\":0}", LuaHost.result("GetNetworkAvailability"));
		LuaHost.call(game, "GetNetworkActivity", null);
		assertEquals("{\"isActiveNetwork\":0}", LuaHost.result("GetNetworkActivity"));
		LuaHost.call(game, "getNetworkType", null);
		// getNetworkType answers 1 for Wi-Fi and 0 for no network.
		assertEquals(1, Dict.getInt("networkType", "type", -1));
		LuaHost.call(game, "getNetWorkAvalible", null);
		assertEquals(1, Dict.getInt("networkType", "avalible", -1));

		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(lte);
		LuaHost.call(game, "getNetWorkTypeForLua", null);
		// An active LTE mobile network is reported to Lua as the string "4".
		assertEquals("4", Dict.getString("TerminalInfoTable", "network_type"));

		shadowOf(cm).clearAllNetworks();
		// With no networks and no active one, every call below reports no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		LuaHost.call(game, "GetNetworkAvailability", null);
		assertEquals("{\"isNetwork\":1}", LuaHost.result("GetNetworkAvailability"));
		LuaHost.call(game, "GetNetworkActivity", null);
		assertEquals("{\"isActiveNetwork\":1}", LuaHost.result("GetNetworkActivity"));
		LuaHost.call(game, "getNetworkType", null);
		assertEquals(0, Dict.getInt("networkType", "type", -1));
		LuaHost.call(game, "getNetWorkAvalible", null);
		assertEquals(0, Dict.getInt("networkType", "avalible", -1));
	}

	// the Wi-Fi signal, the connectivity broadcast (empty fields as "0"), the settings page
	@Test
	public void signalConnectivityAndSettingsReachLua() throws Exception {
		// The key is cleared before start so that the check after the broadcast cannot pass on a
		// value left from an earlier run.
		Dict.setString("network_info", "type_name", null);
		Game game = LuaHost.start();
		WifiManager wifiManager = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("02:11:22:33:44:55");
		shadowOf(wifi).setRssi(-67);
		shadowOf(wifiManager).setConnectionInfo(wifi);
		// The RSSI broadcast makes the game read the Wi-Fi level, so getSignalStrength answers -67
		// in dBm.
		game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		LuaHost.idle();
		LuaHost.call(game, "getSignalStrength", null);
		assertEquals("{\"signalStrength\":-67}", LuaHost.result("getSignalStrength"));
		// without Wi-Fi, the SIM's: an unknown (ASU 99) or absent reading is no signal, -113 dBm
		wifiManager.setWifiEnabled(false);
		// A default SignalStrength has no reading, and null stands for none at all; both must give
		// -113.
		for (SignalStrength reading : new SignalStrength[] {new SignalStrength(), null}) {
			shadowOf(game.telMgr).setSignalStrength(reading);
			LuaHost.call(game, "getSignalStrength", null);
			assertEquals("{\"signalStrength\":-113}", LuaHost.result("getSignalStrength"));
		}
		wifiManager.setWifiEnabled(true);

		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// NetworkInfo has no setter for the type name, so the field is written by reflection.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf(info).setExtraInfo("\"HomeNet\"");
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("WIFI", Dict.getString("network_info", "type_name"));
		// The info has no subtype name, and that empty field reaches Lua as "0".
		assertEquals("0", Dict.getString("network_info", "type_sub_name"));
		assertEquals("\"HomeNet\"", Dict.getString("network_info", "extra_info"));

		// openNetSettings starts the system settings page rather than answering through Dict.
		LuaHost.call(game, "openNetSettings", null);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	// Lua's text goes to the system clipboard and comes back; cleaned or not text, it reads ""
	@Test
	public void clipboardSetsGetsAndCleans() throws Exception {
		Game game = LuaHost.start();
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text travels through Dict lanveria_clipboard/text in both directions.
		Dict.setString("lanveria_clipboard", "text", "ROOM-8812");
		LuaHost.call(game, "clipboardSetText", null);
		assertEquals("ROOM-8812", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		clipboard.setPrimaryClip(ClipData.newPlainText("copied", "invite 4471"));
		// The key is cleared so the check reads what clipboardGetText wrote.
		Dict.setString("lanveria_clipboard", "text", null);
		LuaHost.call(game, "clipboardGetText", null);
		assertEquals("invite 4471", Dict.getString("lanveria_clipboard", "text"));

		// clipboardClean leaves a clip that reads back as an empty text.
		LuaHost.call(game, "clipboardClean", null);
		LuaHost.call(game, "clipboardGetText", null);
		assertEquals("", Dict.getString("lanveria_clipboard", "text"));

		// A clip that holds only a URI has no text, so it also reads as "".
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://media/1")));
		LuaHost.call(game, "clipboardGetText", null);
		assertEquals("", Dict.getString("lanveria_clipboard", "text"));
	}

	// brightness from 0.1 up is set; lower values and bad parameters keep it
	@Test
	public void brightnessChangesFromLua() throws Exception {
		Game game = LuaHost.start();
		// 0.6 is applied to the window's screen brightness.
		LuaHost.call(game, "changeBrightness", "{\"brightness\":0.6}");
		assertEquals(0.6f, game.getWindow().getAttributes().screenBrightness, 0.001f);
		// 0.05 is below 0.1, so the brightness stays at 0.6.
		LuaHost.call(game, "changeBrightness", "{\"brightness\":0.05}");
		assertEquals(0.6f, game.getWindow().getAttributes().screenBrightness, 0.001f);
		// An empty parameter is not JSON and is ignored in the same way.
		LuaHost.call(game, "changeBrightness", "");
		assertEquals(0.6f, game.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	// Lua reads the orientation and sets it once; an empty parameter and later calls change nothing
	@Test
	public void screenOrientationIsReadAndSetOnce() throws Exception {
		// The set-once flag is static, so it is reset before the test and again in finally,
		// leaving other tests in a fresh state.
		Game.setIsSetScreenOrientation(false);
		// The landscape qualifier makes getScreenOrientation answer 0, and portrait answers 1
		// below.
		RuntimeEnvironment.setQualifiers("+land");
		Game game = LuaHost.start();
		try {
			LuaHost.call(game, "getScreenOrientation", null);
			assertEquals(0, Dict.getInt("orientationConfig", "orientation", -1));

			LuaHost.call(game, "changeScreenOrientation", "");
			// An empty parameter leaves the set-once flag false, so the next valid call still
			// applies.
			assertEquals(false, Game.getIsSetScreenOrientation());
			LuaHost.call(game, "changeScreenOrientation", "{\"isLandscapeState\":false}");
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
			// The orientation is set only once, so this landscape request leaves portrait in
			// place.
			LuaHost.call(game, "changeScreenOrientation", "{\"isLandscapeState\":true}");
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

			RuntimeEnvironment.setQualifiers("+port");
			LuaHost.call(game, "getScreenOrientation", null);
			assertEquals(1, Dict.getInt("orientationConfig", "orientation", -1));
		} finally {
			// Besides the flag, the static isLandscapeState is put back to true for later tests.
			Game.setIsSetScreenOrientation(false);
			Game.isLandscapeState = true;
		}
	}

	// turning the device over turns the game and tells Lua the side
	@Test
	public void orientationSensorTurnsTheGame() throws Exception {
		// The accelerometer is added before start so that the game finds it and registers its
		// listener during start.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Type is set to 0 before start so the values checked below can only come from the sensor
		// events.
		Dict.setInt("InterfaceOrientationType", "type", 0);
		Game game = LuaHost.start();

		// An x value of -9.8 m/s² reads as type 4 and gives reverse landscape.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {-9.8f, 0, 0}).build());
		// The wait empties the Lua thread's queue before the type is read.
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(4, Dict.getInt("InterfaceOrientationType", "type", 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());

		// An x value of +9.8 m/s² turns the game back, to type 3 and normal landscape.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).build());
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(3, Dict.getInt("InterfaceOrientationType", "type", 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
	}

	// a shake vibrates; a frame rate under 60 makes the renderer's frames wait, none set means 60
	@Test
	public void shakeVibratesAndFpsThrottlesFrames() throws Exception {
		Game game = LuaHost.start();
		LuaHost.call(game, "DeviceShake", null);
		// The pattern {0, 500} means no delay, then 500 ms of vibration.
		assertArrayEquals(new long[] {0, 500}, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		Dict.setInt("SETFPS", "fps", 20);
		LuaHost.call(game, "setFPS", null);
		// At 20 fps a frame lasts 1000 / 20 = 50 ms, so the 1 ms draw is followed by a 49 ms wait.
		assertEquals(50, lastFrameMillis(game));
		// Clearing fps falls back to 60, and the measured frame is only the 1 ms draw, with no
		// wait.
		Dict.setString("SETFPS", "fps", null);
		LuaHost.call(game, "setFPS", null);
		assertEquals(1, lastFrameMillis(game));
	}

	/** The engine view's renderer on its thread, each frame drawn in 1 ms: how long the 31st takes, its wait included. */
	private static long lastFrameMillis(Game game) throws InterruptedException {
		// The renderer is private to the engine view, so it is read by reflection.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(game.mGLView, "mRenderer");
		long[] frame = new long[1];
		LuaHost.onLuaThread(game, () -> {
			// onSurfaceCreated runs before any frame, as GLSurfaceView calls them.
			renderer.onSurfaceCreated(null, null);
			for (int i = 0; i < 31; i++) {
				// The start of each frame is recorded, so after the loop it holds the 31st frame's
				// start.
				frame[0] = SystemClock.uptimeMillis();
				// The clock is moved by 1 ms to stand for the draw itself, before the renderer's
				// own wait.
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				renderer.onDrawFrame(null);
			}
			// The result is the time from the last frame's start to the end of its onDrawFrame,
			// including any wait.
			frame[0] = SystemClock.uptimeMillis() - frame[0];
		});
		return frame[0];
	}
}
