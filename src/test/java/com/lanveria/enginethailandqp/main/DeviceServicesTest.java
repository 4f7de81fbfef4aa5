/*
 * Calls the engine's device services on the Lua thread, as native code does, and checks what
 * reaches Android and what comes back. Toasts, intents, vibration, brightness and the clipboard
 * are checked on Android's side, through Robolectric shadows. Dialogs, the proximity sensor, the
 * gallery, web views, audio focus and contacts answer the engine with events that are read back
 * from Dict's engine_event table. Each test starts the game with LuaHost.start and waits on an
 * empty Lua-thread task or LuaHost.idle before it reads results.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanveria.engine.device.AudioManagerWrapper;
import com.lanveria.engine.device.ClipboardImpl;
import com.lanveria.engine.device.Contact;
import com.lanveria.engine.device.ContactsImpl;
import com.lanveria.engine.device.DialogImpl;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.device.GalleryImpl;
import com.lanveria.engine.device.WebViewImpl;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.GhostLib;

import org.junit.Test;
import java.util.ArrayList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The engine's device services, called on the Lua thread as native code calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
	/**
	 * Reads the last call a native callback recorded under its name, as a comma-joined string.
	 */
	private static String event(String name) {
		return Dict.getString("engine_event", name);
	}

	/**
	 * Clears callbacks an earlier test may have left, so every expected event comes from this
	 * test.
	 */
	private static void clearEvents(String... names) {
		for (String name : names) {
			Dict.setString("engine_event", name, null);
		}
	}

	@Test
	public void servicesReachAndroid() throws Exception {
		Game game = LuaHost.start();
		// Filled on the Lua thread and read only after onLuaThread returns.
		String[] seen = new String[1];
		LuaHost.onLuaThread(game, () -> {
			Device.showToast("saved", 0, 0);
			Device.openUrl("example.com/news");
			Device.openDialer("021234567");
			Device.openSms("021234567", "hi");
			Device.Vibrate(200);
			Device.setBrightness(0.5f);
			ClipboardImpl.setString("room 42");
			seen[0] = ClipboardImpl.getString() + "," + Device.getPackageName() + "," + Device.getVersionName();
		});
		// Lets the UI-thread work that the services queued finish before the checks.
		LuaHost.idle();

		assertEquals("room 42," + game.getPackageName() + ",1.0.0", seen[0]);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// the last started comes first
		Intent sms = shadowOf(game).getNextStartedActivity();
		// The number goes in the smsto URI and the text in the sms_body extra.
		assertEquals("smsto:021234567 hi", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
		Intent dial = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:021234567", dial.getAction() + " " + dial.getDataString());
		Intent url = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://example.com/news", url.getAction() + " " + url.getDataString());
		// The vibrator shadow records the 200 ms asked for.
		assertEquals(200, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Brightness is set on the game window's attributes, which keep 0.5 exactly.
		assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void dialogSensorAndGalleryAnswerTheEngine() throws Exception {
		Game game = LuaHost.start();
		clearEvents("DialogImpl.nativeEvent", "Device.nativeProximityEvent", "GalleryImpl.nativeEvent");
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Proximity sensor with a range of 5. The event below sends the value 1.
		shadowOf(proximity).setMaximumRange(5f);
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);
		// the game pauses before the UI thread has built the dialogs: they are dropped
		LuaHost.onLuaThread(game, () -> {
			DialogImpl.show(6, "Wait", "Table full", "OK", "");
			DialogImpl.show(5, "Wait", "Dealing", "OK", "");
			// Closing 5 before any dialog is built checks that a close on a pending dialog causes
			// no trouble either.
			DialogImpl.close(5);
		});
		// Pausing before LuaHost.idle means the UI thread sees the game paused when it would build
		// dialogs 6 and 5.
		new Instrumentation().callActivityOnPause(game);
		LuaHost.idle();
		new Instrumentation().callActivityOnResume(game);
		LuaHost.onLuaThread(game, () -> {
			DialogImpl.show(7, "Leave", "Leave the table?", "Yes", "No");
			Device.enableProximityEvent(true);
			Device.openGallery(100, 100, 0, 90, game.getCacheDir().getAbsolutePath(), false, "Pick");
		});
		LuaHost.idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// only a button answers it
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] {1f}).build());
		// The gallery opens through a chooser. A cancelled result reports 0 with an empty path.
		Intent pick = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
		LuaHost.idle();
		// Turned off again, so the sensor listener does not stay registered after the test.
		LuaHost.onLuaThread(game, () -> Device.enableProximityEvent(false));

		// Only dialog 7 reports, with 1 for the negative button pressed; dialogs 5 and 6 were
		// never built, so they send nothing.
		assertEquals("7,1", event("DialogImpl.nativeEvent"));
		assertEquals("1", event("Device.nativeProximityEvent"));
		assertEquals("0,", event("GalleryImpl.nativeEvent"));
	}

	@Test
	public void webViewClipsAndItsPageTalksToTheEngine() throws Exception {
		Game game = LuaHost.start();
		clearEvents("WebViewImpl.nativeEvent", "WebViewImpl.nativeJsCall");
		WebViewImpl.WebViewParam[] param = new WebViewImpl.WebViewParam[2];
		LuaHost.onLuaThread(game, () -> {
			param[0] = WebViewImpl.create(5, 10, 20, 300, 200);
			WebViewImpl.loadUrl(param[0], "http://127.0.0.1/notice.html");
			// The clip rectangle becomes the web view's clip bounds, checked as Rect(0, 0, 300,
			// 100) below.
			WebViewImpl.setClipRect(param[0], true, 0, 0, 300, 100);
			param[1] = WebViewImpl.create(6, 0, 0, 300, 200);
			WebViewImpl.enableLoadingDialog(param[1], "", 32, 32, "Loading", 0);
			WebViewImpl.loadUrl(param[1], "http://127.0.0.1/shop.html");
		});
		LuaHost.idle();
		// the loading view shows only where it is enabled
		assertEquals(1, param[0].layout.getChildCount());
		assertEquals(2, param[1].layout.getChildCount());
		// the page's script calls the bridge
		param[0].jsObj.call("{\"cmd\":\"buy\"}");
		param[0].jsObj.close();
		// The bridge's calls are handed to the Lua thread, so this empty task waits until they
		// arrive.
		LuaHost.onLuaThread(game, () -> { });

		assertEquals(new Rect(0, 0, 300, 100), param[0].webview.getClipBounds());
		assertEquals("5,{\"cmd\":\"buy\"}", event("WebViewImpl.nativeJsCall"));
		assertEquals("5,2", event("WebViewImpl.nativeEvent"));
		LuaHost.onLuaThread(game, () -> {
			WebViewImpl.close(param[0]);
			WebViewImpl.close(param[1]);
		});
		LuaHost.idle();
		// Closing clears the param's web view, so a later call can't reach a destroyed view.
		assertNull(param[0].webview);
	}

	@Test
	public void webViewPageGetsNoLocalFilesForeignSitesOrBrokenCertificates() throws Exception {
		Game game = LuaHost.start();
		WebViewImpl.WebViewParam[] param = new WebViewImpl.WebViewParam[1];
		LuaHost.onLuaThread(game, () -> {
			param[0] = WebViewImpl.create(8, 0, 0, 300, 200);
			WebViewImpl.loadUrl(param[0], "http://127.0.0.1/notice.html");
			// The bytes hold a single quote, a newline and a backslash. The newline becomes \n and
			// the backslash is doubled, while the single quote stays, since the argument is
			// double-quoted.
			WebViewImpl.callJs(param[0], "onData", "it's\n\\ok".getBytes());
		});
		LuaHost.idle();
		WebView web = param[0].webview;
		ShadowWebView page = shadowOf(web);
		// the engine's data reaches the page's function as one string
		assertEquals("javascript:onData(\"it's\\n\\\\ok\")", page.getLastEvaluatedJavascript());
		// Pages loaded from files may read neither other files nor other origins.
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
		WebViewClient client = page.getWebViewClient();
		// A certificate error is cancelled, not passed.
		assertEquals("cancel", LuaHost.tapOnCertificateError(client, web));
		// its own site loads here, another opens in the browser
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1/rank.html");
		client.shouldOverrideUrlLoading(web, "https://example.com/");
		assertEquals("http://127.0.0.1/rank.html", page.getLastLoadedUrl());
		assertEquals("https://example.com/", shadowOf(game).getNextStartedActivity().getDataString());
		// a download that no app opens
		shadowOf(game.getApplication()).checkActivities(true);
		page.getDownloadListener().onDownloadStart("http://127.0.0.1/table.bin", "", "", "application/octet-stream", 1);
		LuaHost.onLuaThread(game, () -> WebViewImpl.close(param[0]));
		LuaHost.idle();
	}

	@Test
	public void abandonedAudioFocusNoLongerHoldsOrCallsItsLuaFunction() throws Exception {
		Game game = LuaHost.start();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// Cleared, so the null check below proves the loss after abandoning never called Lua's
		// function 9001.
		Dict.setString("callLuaId", "9001", null);
		LuaHost.onLuaThread(game, () -> {
			// Lua holds the function elsewhere too
			GhostLib.retainLuaId(9001);
			AudioManagerWrapper.requestAudioFocus(9001, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			// Abandoning must release the callback's hold on 9001.
			AudioManagerWrapper.abandonAudioFocus();
		});
		// The listener the wrapper registered, kept so changes can be sent to it after the
		// abandon.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A new request makes the same listener call function 9002.
		LuaHost.onLuaThread(game, () -> AudioManagerWrapper.requestAudioFocus(9002, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
		LuaHost.onLuaThread(game, () -> { });

		assertNull(Dict.getString("callLuaId", "9001"));
		// A count of 1 means only Lua's own retain still holds 9001 after the abandon.
		assertEquals(1, Dict.getInt("luaId", "9001", 0));
		// the focus callback held now hears the changes
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		LuaHost.onLuaThread(game, () -> {
			AudioManagerWrapper.abandonAudioFocus();
			// Releases the hold taken above, so luaId 9001 does not carry into later tests.
			GhostLib.releaseLuaId(9001);
		});
		assertEquals("" + AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, Dict.getString("callLuaId", "9002"));
	}

	/** The address book the contacts provider would serve: two contacts, Ann with two numbers. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static so the test can read the sort order of the last contacts query after the provider
		 * has answered.
		 */
		static String lastOrder;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows;
			// Phone rows are keyed by contact_id. data2 holds the Android phone type, where 2 is
			// mobile and 3 is work, so Ann gets both numbers.
			if (uri.getPath().startsWith("/data/phones")) {
				rows = new MatrixCursor(new String[] {"contact_id", "data1", "data2", "last_time_contacted"});
				rows.addRow(new Object[] {"1", "0812345678", 2, 5L});
				rows.addRow(new Object[] {"1", "021111111", 3, 6L});
			} else {
				rows = new MatrixCursor(new String[] {"_id", "display_name", "contact_last_updated_timestamp"});
				rows.addRow(new Object[] {"1", "Ann", 100L});
				rows.addRow(new Object[] {"2", "Bo", 200L});
				// Only the contacts query records its order. The second read overwrites the first,
				// so the check sees the paged query.
				lastOrder = order;
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsJoinTheirNumbersAndPageFromTheEnd() throws Exception {
		Game game = LuaHost.start();
		// Registered under the contacts authority, so ContactsImpl's queries reach this provider.
		Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
		ArrayList<ArrayList<Contact>> pages = new ArrayList<ArrayList<Contact>>();
		LuaHost.onLuaThread(game, () -> {
			// Reads 10 from the start, then 10 from one back from the end.
			pages.add(ContactsImpl.read(0, 10, 0));
			pages.add(ContactsImpl.read(-1, 10, 0));
		});

		Contact ann = pages.get(0).get(0);
		Contact bo = pages.get(0).get(1);
		assertEquals("Ann 0812345678 021111111 null 100", ann.name + " " + ann.mobileNumber + " " + ann.workNumber
				+ " " + ann.homeNumber + " " + ann.timestamp);
		// Bo has no phone rows, so his numbers stay null.
		assertEquals("Bo null", bo.name + " " + bo.mobileNumber);
		// -1 counts back from the two contacts
		assertEquals("display_name COLLATE LOCALIZED ASC limit 1,10", AddressBook.lastOrder);
	}
}
