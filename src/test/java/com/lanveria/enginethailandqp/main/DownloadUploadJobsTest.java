package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.engine.made.Dict;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** downloadFile, self-update, log and dump uploads, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUploadJobsTest {
	private final List<byte[]> received = new CopyOnWriteArrayList<>();

	@Test
	public void downloadFileSavesTheServersFileAndAnswersSuccess() throws Exception {
		Game game = LuaHost.start();
		byte[] body = "version=7\n".getBytes(StandardCharsets.UTF_8);
		HttpServer server = serve(200, body);
		File save = new File(game.getCacheDir(), "version.txt");
		save.delete();
		LuaHost.reset("downloadFile");
		LuaHost.call(game, "downloadFile", new JSONObject().put("loadUrl", url(server, "/version.txt"))
				.put("savePath", save.getPath()).toString());
		LuaHost.awaitEvent(game, "downloadFile");
		server.stop(0);
		assertEquals(0, Dict.getInt("downloadFile", "CallResult", -1));
		assertEquals("success", LuaHost.result("downloadFile"));
		assertArrayEquals(body, Files.readAllBytes(save.toPath()));
	}

	@Test
	public void downloadFileAnswersFailureWhenTheServerHasNoFile() throws Exception {
		Game game = LuaHost.start();
		HttpServer server = serve(404, new byte[0]);
		LuaHost.reset("downloadFile");
		LuaHost.call(game, "downloadFile", new JSONObject().put("loadUrl", url(server, "/none.txt"))
				.put("savePath", new File(game.getCacheDir(), "none.txt").getPath()).toString());
		LuaHost.awaitEvent(game, "downloadFile");
		server.stop(0);
		assertEquals(1, Dict.getInt("downloadFile", "CallResult", -1));
	}

	// the APK is the build's own resource package (manifest and resources), a real APK file.
	@Test
	public void updateApkDownloadsTheApkAnswersItsVersionAndInstallApkStartsTheInstaller() throws Exception {
		Game game = LuaHost.start();
		byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		HttpServer server = serve(200, apk);
		File dir = new File(game.getExternalFilesDir(null), "update");
		new File(dir, "game.apk").delete();
		LuaHost.reset("updateAPK");
		Dict.setInt("version_status", "status", 0);
		LuaHost.call(game, "updateAPK", new JSONObject().put("download_path", url(server, "/game.apk"))
				.put("save_path", dir.getPath()).toString());
		// the system starts the service that Game asked for
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		LuaHost.awaitEvent(game, "updateAPK");
		server.stop(0);

		JSONObject answer = new JSONObject(LuaHost.result("updateAPK"));
		String apkPath = new File(dir, "game.apk").getAbsolutePath();
		assertEquals(apkPath, answer.getString("apk_path"));
		assertEquals(game.getPackageName(), answer.getString("package_name"));
		assertEquals("1.0.0", answer.getString("package_version_name"));
		assertEquals(3, Dict.getInt("version_status", "status", 0));
		assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
		// the tap-to-install notification stands on a channel, so Android 8 and later show it
		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		Notification finished = shadowOf(notifications).getNotification(1);
		assertNotNull(notifications.getNotificationChannel(finished.getChannelId()));

		LuaHost.call(game, "installAPK", answer.toString());
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkPath, install.getData().getPath());
		assertTrue(install.getData().getAuthority().endsWith(".apkprovider"));
	}

	// the downloader's thread: the server ignores the range of a partial file and sends the whole
	// file chunked, with no length
	@Test
	public void downloadRunnableRewritesAPartialFileThatComesWholeWithNoLength() throws Exception {
		byte[] body = "version=7\n".getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		File save = File.createTempFile("version", ".txt");
		Files.write(save.toPath(), "vers".getBytes(StandardCharsets.UTF_8));
		int[] result = new int[1];
		new DownloadRunnable(url(server, "/version.txt"), save.getPath(), 5000, 0, new DownloadRunnable.IDownloadResponse() {
			@Override
			public void onDownloadProgress(String url, int current) {
			}

			@Override
			public void onDownloadResult(String url, int r) {
				result[0] = r;
			}
		}).run();
		server.stop(0);
		assertEquals(DownloadRunnable.IDownloadResponse.RESULT_SUCCESS, result[0]);
		assertArrayEquals(body, Files.readAllBytes(save.toPath()));
	}

	@Test
	public void updateApkAnswersFailureWhenTheServerHasNoApk() throws Exception {
		Game game = LuaHost.start();
		HttpServer server = serve(404, new byte[0]);
		LuaHost.reset("updateAPK");
		LuaHost.call(game, "updateAPK", new JSONObject().put("download_path", url(server, "/none.apk"))
				.put("save_path", new File(game.getCacheDir(), "update").getPath()).toString());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		LuaHost.awaitEvent(game, "updateAPK");
		server.stop(0);
		assertEquals(1, Dict.getInt("updateAPK", "CallResult", -1));
	}

	// patch update: the patch applied to the installed APK goes to the package installer
	@Test
	public void mergeNewApkPatchesTheInstalledApkAndPatchApkInstallOpensAnInstallSession() throws Exception {
		Game game = LuaHost.start();
		// the installed APK: when the sandbox has none, the build's resource package stands in
		File installed = new File(game.getApplicationInfo().sourceDir);
		boolean made = !installed.isFile();
		if (made) {
			installed.getParentFile().mkdirs();
			Files.copy(new File("target/resources.ap_").toPath(), installed.toPath());
		}
		byte[] oldApk = Files.readAllBytes(installed.toPath());
		byte[] newApk = Arrays.copyOf(oldApk, oldApk.length + 64);
		newApk[10] ^= 1;
		File patch = new File(game.getCacheDir(), "update/game-2.patch");
		patch.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(patch)) {
			Diff.diff(oldApk, newApk, out);
		}
		Dict.setString("patchUpdate", "patchPath", patch.getPath());
		LuaHost.call(game, "MergeNewApk", null);
		String merged = Dict.getString("patchUpdate", "newApkPath");
		assertEquals(new File(patch.getParentFile(), "game-2.apk").getAbsolutePath(), merged);
		assertArrayEquals(newApk, Files.readAllBytes(new File(merged).toPath()));
		if (made) {
			installed.delete();
		}

		PackageInstaller installer = game.getPackageManager().getPackageInstaller();
		int sessions = installer.getAllSessions().size();
		LuaHost.call(game, "PatchApkInstall", null);
		assertEquals(sessions + 1, installer.getAllSessions().size());
	}

	@Test
	public void uploadLogFilePostsTheZippedLogAndAnswersUploadLogFileCallBack() throws Exception {
		Game game = LuaHost.start();
		HttpServer server = serve(200, "ok".getBytes(StandardCharsets.UTF_8));
		File log = new File(game.getFilesDir(), "log/game.log");
		log.getParentFile().mkdirs();
		byte[] text = "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);
		Files.write(log.toPath(), text);
		LuaHost.reset("uploadLogFileCallBack");
		LuaHost.call(game, "uploadLogFile", new JSONObject().put("url", url(server, "/log")).put("timeout", 5000)
				.put("fileKey", "file").put("mimeType", "application/zip").put("app", "1").put("action", "log.upload")
				.put("mid", "42").put("date", "20261216").put("module", "hall").put("type", "1").put("file_seq", "1")
				.put("filePath", log.getPath()).toString());
		LuaHost.awaitEvent(game, "uploadLogFileCallBack");
		server.stop(0);

		JSONObject answer = new JSONObject(LuaHost.result("uploadLogFileCallBack"));
		assertEquals(1, answer.getInt("result"));
		assertEquals("hall", answer.getString("module"));
		assertEquals(1, received.size());
		assertTrue(new String(received.get(0), StandardCharsets.ISO_8859_1).contains("name=\"file\";filename=\"game.zip\""));
		assertArrayEquals(text, unzip(received.get(0), "game.log"));
		assertTrue(!new File(log.getParentFile(), "game.zip").exists());
	}

	@Test
	public void uploadLogFileWithAKeyMissingAnswersFailureWithoutUploading() throws Exception {
		Game game = LuaHost.start();
		LuaHost.reset("uploadLogFileCallBack");
		LuaHost.call(game, "uploadLogFile", new JSONObject().put("url", "http://127.0.0.1:9/log").toString());
		assertEquals(0, new JSONObject(LuaHost.result("uploadLogFileCallBack")).getInt("result"));
	}

	// a dump left by an earlier run is listed before Lua loads, and Lua uploads it
	@Test
	public void dumpFromAnEarlierRunIsListedAtStartAndUploadDumpFilePostsIt() throws Exception {
		File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump/crash1.dmp");
		dump.getParentFile().mkdirs();
		byte[] bytes = { 'M', 'D', 'M', 'P', 0, 1, 2, 3 };
		Files.write(dump.toPath(), bytes);
		Game game = LuaHost.start();
		assertEquals(dump.getAbsolutePath(), Dict.getString("dumpFile", "filePath"));

		HttpServer server = serve(200, "ok".getBytes(StandardCharsets.UTF_8));
		int before = Dict.getInt("callLua", "NativeEvent.dumpFileUploadCallBack", 0);
		LuaHost.call(game, "uploadDumpFile", new JSONObject().put("url", url(server, "/dump"))
				.put("filePath", Dict.getString("dumpFile", "filePath")).put("timeout", 5000).put("time", 1)
				.put("sigkey", "k").put("fileKey", "file").put("mimeType", "application/zip")
				.put("app", Dict.getString("dumpFile", "app")).put("action", "dump.upload").toString());
		LuaHost.await(game, () -> Dict.getInt("callLua", "NativeEvent.dumpFileUploadCallBack", 0) > before);
		server.stop(0);
		dump.delete();
		assertEquals(1, received.size());
		assertArrayEquals(bytes, unzip(received.get(0), "crash1.dmp"));
	}

	/** A server on 127.0.0.1 that keeps each request's body and answers code with body. */
	private HttpServer serve(int code, byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			if ("POST".equals(exchange.getRequestMethod())) {
				received.add(request);
			}
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The file entry of the zip inside a multipart body. */
	private static byte[] unzip(byte[] multipart, String entry) throws IOException {
		int at = new String(multipart, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
		assertTrue("no zip in the upload", at >= 0);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(multipart, at, multipart.length - at))) {
			ZipEntry e = zip.getNextEntry();
			assertNotNull(e);
			assertEquals(entry, e.getName());
			return zip.readAllBytes();
		}
	}

}
