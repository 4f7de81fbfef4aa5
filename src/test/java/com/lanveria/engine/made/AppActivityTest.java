package com.lanveria.engine.made;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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
		final List<String> steps = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			afterRequestPermission();
		}

		@Override
		public void OnSetEnv() {
			steps.add("OnSetEnv " + checkThread() + " " + Sys.getString("storage_user_images"));
		}

		@Override
		public void OnBeforeLuaLoad() {
			steps.add("OnBeforeLuaLoad " + checkThread() + " " + (Sys.getString("storage_user_images") != null)
					+ " " + (Sys.getString("storage_user_audio") != null));
		}
	}

	private static TestActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the engine's store lives as long as the JVM
		Sys.setString("storage_user_images", null);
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
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void startsTheEngineAndRunsLuaWorkOnTheLuaThread() throws Exception {
		final TestActivity activity = start();
		Dict.setString("AppActivityTest", "name", "main thread");
		Dict.setInt("AppActivityTest", "count", 7);
		final Object[] seen = new Object[4];
		onLuaThread(activity, new Runnable() {
			@Override
			public void run() {
				seen[0] = AppActivity.checkThread();
				seen[1] = Dict.getString("AppActivityTest", "name");
				seen[2] = Dict.getInt("AppActivityTest", "count", 0);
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
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String[] body = new String[1];
		server.createContext("/", exchange -> {
			body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = "pong".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		try {
			final TestActivity activity = start();
			int calls = Dict.getInt("callLua", "event_http_response_login", 0);
			Dict.setInt("http_request_execute", "id", 41);
			Dict.setString("http_request_41", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			Dict.setString("http_request_41", "data", "a=1");
			Dict.setString("http_request_41", "event", "login");
			Dict.setInt("http_request_41", "timeout", 5000);
			onLuaThread(activity, new Runnable() {
				@Override
				public void run() {
					activity.OnLuaCall();
				}
			});
			assertEquals(0, Dict.getInt("http_request_execute", "id", -1));
			long end = System.currentTimeMillis() + 10000;
			while (Dict.getInt("http_response", "id", 0) != 41 && System.currentTimeMillis() < end) {
				onLuaThread(activity, new Runnable() {
					@Override
					public void run() {
					}
				});
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("a=1", body[0]);
			assertEquals(200, Dict.getInt("http_request_41", "code", 0));
			assertEquals(0, Dict.getInt("http_request_41", "error", -1));
			assertEquals("pong\n", Dict.getString("http_request_41", "ret"));
			assertEquals(calls + 1, Dict.getInt("callLua", "event_http_response_login", 0));
		} finally {
			server.stop(0);
		}
	}
}
