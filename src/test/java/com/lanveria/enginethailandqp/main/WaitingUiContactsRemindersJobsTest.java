/*
 * Calls the game's waiting-UI, contacts and reminder jobs the way Lua does, through LuaHost with
 * inputs placed in Dict, and checks the dialogs, toasts, permission requests and notifications
 * that result. The contacts come from PhoneBook, a content provider registered under the contacts
 * authority before the game starts. The reminder tests find the pending alarm by its intent
 * action, fire it, and read the notification text posted under id 887 or 888.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.engine.made.Dict;
import com.lanveria.widget.LoadingDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Waiting UI, contacts and reminders, called as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class WaitingUiContactsRemindersJobsTest {

	// waiting UI: each dialog is shown and closed on the main thread

	@Test
	public void waitingUiShowsAndClosesWhatItNames() throws Exception {
		Game game = LuaHost.start();
		// Game.mBackgroundDialog is static, so it is cleared to begin with no dialog whatever an
		// earlier test left behind.
		Game.mBackgroundDialog = null;

		LuaHost.call(game, "ShowLoadingScene", "1");
		Dialog scene = ShadowDialog.getLatestDialog();
		assertTrue(scene instanceof LoadingSceneDialog && scene.isShowing());
		LuaHost.call(game, "HideLoadingScene", null);
		// The hidden scene is checked only after the main looper has run for a second, which
		// allows for a close that is posted or delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(scene.isShowing());

		LuaHost.call(game, "ShowLoadingDialog", "{\"msg\":\"กำลังโหลด\",\"displayTime\":30000}");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		assertEquals("กำลังโหลด", text(loading));
		// no message: the dialog that shows stays as it is
		LuaHost.call(game, "ShowLoadingDialog", "{\"msg\":\"\"}");
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertTrue(loading.isShowing());
		LuaHost.call(game, "HideLoadingDialog", null);
		assertFalse(loading.isShowing());

		LuaHost.call(game, "ShowToast", "{\"msg\":\"เชื่อมต่อแล้ว\",\"long\":1}");
		// idle runs the posted toast before its text and its LENGTH_LONG duration, which comes
		// from long:1, are read.
		LuaHost.idle();
		assertEquals("เชื่อมต่อแล้ว", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		Dict.setString("showDownloadFileDialog", "tips", "กำลังดาวน์โหลด");
		LuaHost.call(game, "showDownloadFileDialog", null);
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download instanceof LanveriaProgressDialog && download.isShowing());
		assertEquals("กำลังดาวน์โหลด", text(download));
		LuaHost.call(game, "closeDownloadFileDialog", null);
		assertFalse(download.isShowing());
	}

	// contacts

	@Test
	public void getContactsAsksForThePermissionThenAnswersTheList() throws Exception {
		// The provider is registered before start so that the game's contact query reaches
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Game game = LuaHost.start();
		LuaHost.answerPermissionDialog(game);
		// The result starts as null, so the assertNull below shows that nothing is answered while
		// the permission is still pending.
		Dict.setString("getContacts", "getContacts_result", null);

		LuaHost.call(game, "getContacts", null);
		ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
		assertNull(LuaHost.result("getContacts"));

		// the user allows it
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The list arrives only after the permission result is handled, so the test waits until a
		// result is stored.
		LuaHost.await(game, () -> LuaHost.result("getContacts") != null);
		JSONArray list = new JSONArray(new JSONObject(LuaHost.result("getContacts")).getString("contract_list"));
		// PhoneBook holds three rows but only two are expected: Bo's number with the +86 prefix
		// must come back as 13900000000, and Malee's 0812345678 must be left out.
		assertEquals(2, list.length());
		assertEquals("Anan", list.getJSONObject(0).getString("name"));
		assertEquals("13800000000", list.getJSONObject(0).getString("phone_number"));
		assertEquals("Bo", list.getJSONObject(1).getString("name"));
		assertEquals("13900000000", list.getJSONObject(1).getString("phone_number"));
	}

	/** The phone book the test's contacts stand in. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor uses the caller's projection, and add(column, value) fills only the
			// columns it names, so the query must ask for DISPLAY_NAME and NUMBER for the rows to
			// carry values.
			MatrixCursor cursor = new MatrixCursor(projection);
			String[][] people = {{"Anan", "13800000000"}, {"Bo", "+8613900000000"}, {"Malee", "0812345678"}};
			for (String[] person : people) {
				cursor.newRow().add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, person[0])
						.add(ContactsContract.CommonDataKinds.Phone.NUMBER, person[1]);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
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

	// reminders

	@Test
	public void signingInStopsTheSignInReminder() throws Exception {
		Game game = LuaHost.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sign-in alarm is expected to be scheduled already after start, before any Lua call.
		ShadowAlarmManager.ScheduledAlarm signIn = alarm(alarms, "SIGN_TIMER");

		// With state 1 (signed in), firing the alarm posts no notification 887; with state 0, the
		// same alarm posts the reminder text.
		Dict.setInt("SignInState", "state", 1);
		LuaHost.call(game, "setSignInState", null);
		signIn.operation.send(); // the alarm goes off
		LuaHost.idle();
		assertNull(shadowOf(notifications).getNotification(887));

		Dict.setInt("SignInState", "state", 0);
		LuaHost.call(game, "setSignInState", null);
		signIn.operation.send();
		LuaHost.idle();
		assertEquals("รางวัลล็อกอินรออยู่น้า~", text(shadowOf(notifications).getNotification(887)));
	}

	@Test
	public void subsidyPushArmsAndCancelsTheSubsidyReminder() throws Exception {
		Game game = LuaHost.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

		Dict.setInt("SubsidyPush", "state", 1);
		Dict.setInt("SubsidyPush", "time", 50);
		LuaHost.call(game, "SubsidyPush", null);
		ShadowAlarmManager.ScheduledAlarm subsidy = alarm(alarms, "SUBSIDY_TIMER");
		// The delay is measured after the call returns, so it comes out slightly below the
		// scheduled one; the range 55000 to 60000 ms allows for that.
		long in = subsidy.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(in > 55000 && in <= 60000);
		alarms.fireAlarm(subsidy);
		LuaHost.idle();
		assertEquals("ปู๊น ปู๊น! เหรียญฉุกเฉินมาแล้ว! เข้ามารับได้เลย~", text(shadowOf(notifications).getNotification(888)));

		// nothing to claim: state left at 0 cancels it
		Dict.setInt("SubsidyPush", "state", 1);
		LuaHost.call(game, "SubsidyPush", null);
		// A null state makes this second call remove the alarm that the call just before it armed.
		Dict.setString("SubsidyPush", "state", null);
		LuaHost.call(game, "SubsidyPush", null);
		assertNull(alarm(alarms, "SUBSIDY_TIMER"));
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has the given action, or null when none
	 * matches.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Reads the message that the loading and download dialogs both keep in their R.id.text view.
	 */
	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Reads the body text of a posted notification from its extras.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
