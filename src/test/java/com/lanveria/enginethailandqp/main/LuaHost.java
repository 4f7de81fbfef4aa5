package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.lanveria.engine.made.Dict;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's and the engine's part for the tests: starts Game from its launcher intent and makes
 * Lua calls as the engine makes them (Dict values, then OnLuaCall on the Lua thread).
 */
public final class LuaHost {
	private LuaHost() {
	}

	/** Starts Game as the launcher does and waits until the engine has run OnSetEnv and OnBeforeLuaLoad. */
	public static Game start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Game game = Robolectric.buildActivity(Game.class, launcher).setup().get();
		idle();
		onLuaThread(game, () -> { });
		idle();
		return game;
	}

	/** Lua's call of a Java method by name, with its parameter in Dict name/name_parm (null for none). */
	public static void call(Game game, String name, String parm) throws InterruptedException {
		if (parm != null) {
			Dict.setString(name, name + "_parm", parm);
		}
		Dict.setString("LuaCallEvent", "LuaCallEvent", name);
		onLuaThread(game, game::OnLuaCall);
		idle();
		onLuaThread(game, () -> { });
	}

	/** Runs r on the Lua thread and waits for it and everything queued before it. */
	public static void onLuaThread(Game game, Runnable r) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		game.runOnLuaThread(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		assertTrue("the Lua thread did not finish", done.await(20, TimeUnit.SECONDS));
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Lua reads after HandlerManager.luaCallEvent: the payload of event name. */
	public static String result(String name) {
		return Dict.getString(name, name + "_result");
	}

	/** Clears what Lua reads of event, so that a test sees its next answer. */
	public static void reset(String event) {
		Dict.setInt(event, "CallResult", -1);
		Dict.setString(event, event + "_result", "");
	}

	/** Waits for the next answer of event (after reset). */
	public static void awaitEvent(Game game, String event) throws InterruptedException {
		await(game, () -> Dict.getInt(event, "CallResult", -1) != -1);
	}

	/** Lets worker threads, the main looper and the Lua thread run until done holds. */
	public static void await(Game game, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
			onLuaThread(game, () -> { });
		}
		assertTrue("no answer", done.getAsBoolean());
		// the answer is whole once the Lua thread has run what is queued
		onLuaThread(game, () -> { });
	}

	/**
	 * The user allows what the system's permission dialog, opened last by the game, asks for (the
	 * start opens one for notifications; while it stands, Android answers any other request at once,
	 * with empty results).
	 */
	public static List<String> answerPermissionDialog(Game game) {
		Intent dialog = shadowOf(game).getNextStartedActivityForResult().intent;
		String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] granted = new int[names.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		shadowOf(game.getApplication()).grantPermissions(names);
		shadowOf(game).receiveResult(dialog, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
		return Arrays.asList(names);
	}

	/**
	 * The page of view comes with an expired certificate and the user taps the error dialog's
	 * positive button: what the page's SslErrorHandler was told.
	 */
	public static String tapOnCertificateError(WebViewClient client, WebView view) {
		String[] told = { "nothing" };
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				told[0] = "proceed";
			}

			@Override
			public void cancel() {
				told[0] = "cancel";
			}
		};
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED,
				new SslCertificate("127.0.0.1", "test CA", new Date(0), new Date(0)), "https://127.0.0.1/"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return told[0];
	}
}
