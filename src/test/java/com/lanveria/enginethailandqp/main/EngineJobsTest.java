/*
 * Robolectric tests that start the Game through LuaHost, put request values into the Dict store,
 * run a named call, and then check what came back: answers written for Lua, dialogs, timer firing,
 * media state, log output or the process exit. Counters kept under "callLua" are read before each
 * action and compared afterwards, so a test never assumes a count of zero. Engine calls run on the
 * Lua thread through LuaHost.onLuaThread. The main looper is advanced by hand with idleFor or
 * LuaHost.idle, so delayed and UI work happens at known moments.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engine.made.Dict;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Splash screen, timers, sound, HTTP, exit and log switch, from the started Game. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	/**
	 * Returns the last AppStartDialog among all dialogs shown so far, or null if there is none.
	 * The loop keeps going past a match, so after a second LuaHost.start the newest splash wins,
	 * which startLogoPathShowsOnTheNextStart relies on.
	 */
	private static AppStartDialog splash() {
		AppStartDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AppStartDialog) {
				found = (AppStartDialog) d;
			}
		}
		return found;
	}

	/**
	 * How many times Lua was called for fn, read from the count kept under "callLua", with 0 when
	 * nothing is recorded.
	 */
	private static int calls(String fn) {
		return Dict.getInt("callLua", fn, 0);
	}

	// ---- splash screen ----

	@Test
	public void closeStartScreenClosesTheSplashAndTellsLua() throws Exception {
		Game game = LuaHost.start();
		AppStartDialog splash = splash();
		assertTrue(splash.isShowing());
		// Clearing the result first proves that the later "true" comes from this call.
		Dict.setString("splashScreenFinish", "splashScreenFinish_result", null);

		LuaHost.call(game, "CloseStartScreen", null);

		assertFalse(splash.isShowing());
		assertEquals("true", LuaHost.result("splashScreenFinish"));
	}

	// a logo file that does not decode leaves the bundled title
	@Test
	public void startLogoPathShowsOnTheNextStart() throws Exception {
		Game game = LuaHost.start();
		File picture = new File(game.getCacheDir(), "start.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File logo = new File(game.getCacheDir(), "logo.png");
		new FileOutputStream(logo).close();
		Dict.setString("startLogoPath", "startPath", picture.getAbsolutePath());
		Dict.setString("startLogoPath", "logoPath", logo.getAbsolutePath());
		LuaHost.call(game, "setStartLogoPath", null);
		// Robolectric would otherwise decode even the empty logo file, so the title would not keep
		// its bundled background.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from a bad file
		try {
			LuaHost.start();
			ImageView view = splash().findViewById(R.id.imageviewpicture);
			assertNotNull(view.getDrawable());
			assertNotNull(splash().findViewById(R.id.tittle).getBackground());
		} finally {
			// Clearing the default preferences drops what setStartLogoPath stored, so later starts
			// in other tests show the normal splash.
			PreferenceManager.getDefaultSharedPreferences(game.getApplication()).edit().clear().commit();
		}
	}

	// ---- timers ----

	@Test
	public void systemTimerFiresItsIdUnlessStopped() throws Exception {
		Game game = LuaHost.start();
		int fired = calls("event_system_timer");
		Dict.setInt("SystemTimer", "Id", 1500);
		Dict.setInt("SystemTimer", "Time", 300);
		// Both timers get the same 300 ms time, and the stop call reads the current Id, 1501, so
		// only 1500 stays armed.
		LuaHost.call(game, "StartSystemTimer", null);
		Dict.setInt("SystemTimer", "Id", 1501);
		LuaHost.call(game, "StartSystemTimer", null);
		LuaHost.call(game, "StopSystemTimer", null);
		// Zeroing Id means reading 1500 later proves that the firing timer wrote its own id.
		Dict.setInt("SystemTimer", "Id", 0);

		// 299 ms is one short of the 300 ms delay, so nothing fires yet; the empty task waits for
		// queued Lua work to finish before the count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(fired, calls("event_system_timer"));
		// This last millisecond brings the time to exactly 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(1500, Dict.getInt("SystemTimer", "Id", 0));
		assertEquals(fired + 1, calls("event_system_timer"));
		// 1501 was stopped, and an id outside 1000..1999 is no timer
		Dict.setInt("SystemTimer", "Id", 2000);
		LuaHost.call(game, "StartSystemTimer", null);
		// One second is well past 300 ms, so an armed timer would have fired by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(fired + 1, calls("event_system_timer"));
	}

	// ---- music and effects ----

	private static String soundFile(Game game, String name) throws Exception {
		File file = new File(game.getCacheDir(), name);
		file.createNewFile();
		// Registering a 60 second duration for the empty file lets the shadow MediaPlayer prepare
		// and play it like real audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file.getAbsolutePath();
	}

	@Test
	public void musicAndEffectsPlayThroughTheEnginesStatics() throws Exception {
		Game game = LuaHost.start();
		String music = soundFile(game, "bg.ogg");
		String effect = soundFile(game, "card.ogg");
		String[] seen = new String[1];
		// The static sound calls run on the Lua thread, and each state is folded into one string,
		// so a single assertion shows which step failed.
		LuaHost.onLuaThread(game, () -> {
			GameActivity.playBackgroundMusic(music, true);
			boolean playing = GameActivity.isBackgroundMusicPlaying();
			GameActivity.pauseBackgroundMusic();
			boolean paused = !GameActivity.isBackgroundMusicPlaying();
			GameActivity.resumeBackgroundMusic();
			boolean resumed = GameActivity.isBackgroundMusicPlaying();
			GameActivity.stopBackgroundMusic();
			boolean stopped = !GameActivity.isBackgroundMusicPlaying();
			int stream = GameActivity.playEffect(effect, false);
			GameActivity.stopEffect(stream);
			seen[0] = playing + " " + paused + " " + resumed + " " + stopped + " " + (stream != 0);
		});
		assertEquals("true true true true true", seen[0]);
		// the music waits while the game is in the background
		LuaHost.onLuaThread(game, () -> GameActivity.playBackgroundMusic(music, true));
		// Pausing the activity must stop the music, and resuming must start it again.
		new Instrumentation().callActivityOnPause(game);
		assertFalse(GameActivity.isBackgroundMusicPlaying());
		new Instrumentation().callActivityOnResume(game);
		assertTrue(GameActivity.isBackgroundMusicPlaying());
		GameActivity.end();
	}

	@Test
	public void preloadSoundAnswersLuaAndClosesTheSplash() throws Exception {
		Game game = LuaHost.start();
		AppStartDialog splash = splash();
		String music = soundFile(game, "hall.ogg");
		Dict.setString("preloadSound", "preloadSound_result", null);
		// One music file is preloaded with no effects; a successful preload answers with an empty
		// string, which the await polls for.
		LuaHost.call(game, "preloadSound", "{\"music\":[\"" + music + "\"],\"effect\":[]}");
		LuaHost.await(game, () -> LuaHost.result("preloadSound") != null);
		assertEquals("", LuaHost.result("preloadSound"));
		// Idling the main looper lets the splash close that follows preloading take effect.
		LuaHost.idle();
		assertFalse(splash.isShowing());
		GameActivity.end();
	}

	// ---- HTTP from Lua ----

	@Test
	public void httpRequestFromLuaReachesTheServerAndAnswersLua() throws Exception {
		// Port 0 picks a free port; the handler records each request's method and body for the
		// checks below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> requests = new ArrayList<String>();
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "{\"ok\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			Game game = LuaHost.start();
			int answered = calls("event_http_response_hall");
			Dict.setInt("http_request_execute", "id", 77);
			Dict.setString("http_request_77", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
			// A null method with data set goes out as POST, as the first recorded request shows.
			Dict.setString("http_request_77", "method", null);
			Dict.setString("http_request_77", "data", "cmd=hall");
			Dict.setString("http_request_77", "event", "hall");
			Dict.setInt("http_request_77", "timeout", 5000);
			// With an empty LuaCallEvent, OnLuaCall picks up the pending request whose id, 77, is
			// stored under http_request_execute.
			Dict.setString("LuaCallEvent", "LuaCallEvent", "");
			LuaHost.onLuaThread(game, game::OnLuaCall);
			LuaHost.await(game, () -> calls("event_http_response_hall") != answered);
			assertEquals("POST cmd=hall", requests.get(0));
			assertEquals(answered + 1, calls("event_http_response_hall"));
			assertEquals(77, Dict.getInt("http_response", "id", 0));
			assertEquals(200, Dict.getInt("http_request_77", "code", 0));
			// The stored ret carries a newline after the server's body.
			assertEquals("{\"ok\":1}\n", Dict.getString("http_request_77", "ret"));
		} finally {
			server.stop(0);
		}
	}

	// ---- exit and log switch ----

	@Test
	public void refreshPlatformLogSwitchTurnsTheLogOnAndOff() throws Exception {
		Game game = LuaHost.start();
		// The logging expected afterwards is "on" and "still on" only; the false switch silences
		// the third line.
		LuaHost.call(game, "refreshPlatformLogSwitch", "{\"debugSwitch\":true}");
		com.lanveria.app.debug.Log.i("EngineJobsTest", "on");
		// a parameter that is no JSON leaves the switch as it is
		LuaHost.call(game, "refreshPlatformLogSwitch", "debugSwitch");
		com.lanveria.app.debug.Log.i("EngineJobsTest", "still on");
		LuaHost.call(game, "refreshPlatformLogSwitch", "{\"debugSwitch\":false}");
		com.lanveria.app.debug.Log.i("EngineJobsTest", "off");
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EngineJobsTest")) {
			logged.add(item.msg);
		}
		assertEquals("[on, still on]", logged.toString());
	}

	/** The exit the process would take, refused so the JVM lives on. */
	private static final class ExitRefused extends SecurityException {
		/**
		 * The status code passed to System.exit, kept so the test can check it was 0.
		 */
		final int status;

		ExitRefused(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void appExitEndsTheProcessFromTheUiThread() throws Exception {
		Game game = LuaHost.start();
		// LuaHost.call would run the main looper before the exit is refused
		Dict.setString("LuaCallEvent", "LuaCallEvent", "appExit");
		// appExit is queued on the Lua thread before the security manager is installed; the exit
		// itself waits for the main looper, so it only happens inside LuaHost.idle.
		LuaHost.onLuaThread(game, game::OnLuaCall);
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so the only thing refused is System.exit, whose
		// ExitRefused propagates out of idle.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused(status);
			}
		});
		try {
			LuaHost.idle();
			fail("appExit did not exit");
		} catch (ExitRefused e) {
			assertEquals(0, e.status);
		} finally {
			// Restoring the previous manager lets later tests run without the exit being refused.
			System.setSecurityManager(before);
		}
	}
}
