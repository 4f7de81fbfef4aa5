/*
 * Starts AppActivity through TestActivity under Robolectric. It checks that startup hooks and Lua
 * work run on the Lua thread and that Dict values written on the main thread read back there. It
 * also checks that OnLuaCall sends the HTTP request Lua queued in Dict and reports its reply or
 * its timeout back through Dict, and that leftovers are cleared only on a first launch. Every test
 * builds its activity with start, and onLuaThread is the barrier each test passes before it reads
 * results.
 */
package com.lanveria.engine.made;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/** Starts the engine from onCreate, as Game does once permissions are granted. */
	public static class TestActivity extends AppActivity {
		/**
		 * Records each startup hook with whether it ran on the Lua thread and what storage paths
		 * Sys held, so both order and state are checked as one string.
		 */
		final List<String> steps = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Calling afterRequestPermission directly starts the engine without any permission
			// dialog.
			afterRequestPermission();
		}

		@Override
		public void OnSetEnv() {
			// storage_user_images is expected to be null here, because start cleared it. By
			// OnBeforeLuaLoad, the expected steps show both paths set.
			steps.add("OnSetEnv " + checkThread() + " " + Sys.getString("storage_user_images"));
		}

		@Override
		public void OnBeforeLuaLoad() {
			steps.add("OnBeforeLuaLoad " + checkThread() + " " + (Sys.getString("storage_user_images") != null)
					+ " " + (Sys.getString("storage_user_audio") != null));
		}
	}

	private static TestActivity start() {
		// External storage is mounted before the activity is built, since OnBeforeLuaLoad's
		// storage paths are checked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the engine's store lives as long as the JVM
		Sys.setString("storage_user_images", null);
		// setup takes the activity through create, start and resume, so the engine has started
		// once this returns.
		return Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	/** Runs r on the Lua thread and waits for it and everything queued before it. */
	private static void onLuaThread(AppActivity activity, final Runnable r) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				r.run();
				done.countDown();
			}
		});
		// Fails instead of hanging if the Lua thread does not run r within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void startsTheEngineAndRunsLuaWorkOnTheLuaThread() throws Exception {
		final TestActivity activity = start();
		Dict.setString("AppActivityTest", "name", "main thread");
		Dict.setInt("AppActivityTest", "count", 7);
		// Written on the Lua thread and read after the latch wait, which orders those writes
		// before the reads.
		final Object[] seen = new Object[4];
		onLuaThread(activity, new Runnable() {
			@Override
			public void run() {
				seen[0] = AppActivity.checkThread();
				seen[1] = Dict.getString("AppActivityTest", "name");
				seen[2] = Dict.getInt("AppActivityTest", "count", 0);
				// callLua answers 0 on the Lua thread and -1 off it, as the main-thread call below
				// checks.
				seen[3] = Sys.callLua("event_call");
			}
		});
		assertEquals(true, seen[0]);
		assertEquals("main thread", seen[1]);
		assertEquals(7, seen[2]);
		assertEquals(0, seen[3]);
		assertFalse(AppActivity.checkThread());
		assertEquals(-1, Sys.callLua("event_call"));
		assertEquals("[OnSetEnv true null, OnBeforeLuaLoad true true true]", activity.steps.toString());
		assertTrue(activity.getGLView() != null);
		assertTrue(AppActivity.getInstance() == activity);
	}

	@Test
	public void onLuaCallSendsTheQueuedHttpRequest() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final List<String> requests = new ArrayList<String>();
		server.createContext("/", exchange -> {
			// Records method, query and body as one line, so each request is checked by a single
			// string.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "pong".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			final TestActivity activity = start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			request(activity, 41, url, null);
			// A null method is sent as POST with the data as body, giving a null query. GET puts
			// a=1 in the query and sends an empty body.
			assertEquals("POST null a=1", requests.get(0));
			request(activity, 43, url, "GET");
			assertEquals("GET a=1 ", requests.get(1));
		} finally {
			server.stop(0);
		}
	}

	/** As Lua queues a request and calls Java; waits for the reply in Dict. */
	private static void request(final AppActivity activity, int id, String url, String method) throws Exception {
		// The count of login-event calls before the request, so the check afterwards expects
		// exactly one more.
		int calls = Dict.getInt("callLua", "event_http_response_login", 0);
		String dict = "http_request_" + id;
		// id tells OnLuaCall which http_request_<id> table to read. It is reset to 0 once taken,
		// as checked after the call.
		Dict.setInt("http_request_execute", "id", id);
		Dict.setString(dict, "url", url);
		Dict.setString(dict, "method", method);
		Dict.setString(dict, "data", "a=1");
		Dict.setString(dict, "event", "login");
		Dict.setInt(dict, "timeout", 5000);
		onLuaThread(activity, new Runnable() {
			@Override
			public void run() {
				activity.OnLuaCall();
			}
		});
		assertEquals(0, Dict.getInt("http_request_execute", "id", -1));
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds. Each empty Lua-thread task lets response handling that was
		// queued to the Lua thread run before http_response's id is read again.
		while (Dict.getInt("http_response", "id", 0) != id && System.currentTimeMillis() < end) {
			onLuaThread(activity, new Runnable() {
				@Override
				public void run() {
				}
			});
			Thread.sleep(20);
		}
		assertEquals(200, Dict.getInt(dict, "code", 0));
		assertEquals(0, Dict.getInt(dict, "error", -1));
		// The server sends pong, and Lua receives it with a trailing newline.
		assertEquals("pong\n", Dict.getString(dict, "ret"));
		// The event login selects the call counter event_http_response_login.
		assertEquals(calls + 1, Dict.getInt("callLua", "event_http_response_login", 0));
	}

	@Test
	public void httpRequestWithoutAnswerTimesOutOnTheEnginesHandler() throws Exception {
		// A backlog of 1 with no accept call takes the connection but never answers, so only the
		// timeout can end the request.
		ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			final TestActivity activity = start();
			int calls = Dict.getInt("callLua", "event_http_response", 0);
			Dict.setInt("http_request_execute", "id", 42);
			Dict.setString("http_request_42", "url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			Dict.setString("http_request_42", "data", "");
			// A null event reports the response under event_http_response, with no suffix.
			Dict.setString("http_request_42", "event", null);
			Dict.setInt("http_request_42", "timeout", 60000);
			onLuaThread(activity, new Runnable() {
				@Override
				public void run() {
					activity.OnLuaCall();
				}
			});
			// The timeout runs on the main looper's clock. 59999 ms of idled time is one short of
			// the 60000 set, so nothing fires yet. The next 1 ms reaches 60000 and it fires.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59999));
			onLuaThread(activity, new Runnable() {
				@Override
				public void run() {
				}
			});
			assertEquals(calls, Dict.getInt("callLua", "event_http_response", 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			onLuaThread(activity, new Runnable() {
				@Override
				public void run() {
				}
			});
			assertEquals(42, Dict.getInt("http_response", "id", 0));
			assertEquals(1, Dict.getInt("http_request_42", "error", 0));
			// A timeout is reported as error 1, with ret holding the text timeout.
			assertEquals("timeout", Dict.getString("http_request_42", "ret"));
			assertEquals(calls + 1, Dict.getInt("callLua", "event_http_response", 0));
		} finally {
			silent.close();
		}
	}

	@Test
	public void leftoversOfAnEarlierInstallAreClearedOnTheFirstLaunchOnly() throws Exception {
		TestActivity activity = start();
		File root = new File(activity.getCacheDir(), ".leftover");
		File file = new File(root, "update/game.zip");
		file.getParentFile().mkdirs();
		file.createNewFile();
		Dict.setString("android_app_info", "rootPath", root.getAbsolutePath());
		// A launch count of 1 is not a first launch, so the file survives. With 0, the whole
		// rootPath is removed.
		Dict.setInt("android_app_info", "app_launch_count", 1);
		activity.clearAllExternalStorageWhenInstall();
		assertTrue(file.exists());
		Dict.setInt("android_app_info", "app_launch_count", 0);
		activity.clearAllExternalStorageWhenInstall();
		assertFalse(root.exists());
	}
}
