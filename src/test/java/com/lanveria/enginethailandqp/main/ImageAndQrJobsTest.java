/*
 * Drives picture picking, uploads, camera capture, album saving and QR codes from a started Game,
 * taking the user's part through Robolectric shadows. A test resets the event it expects, makes
 * the Lua call, answers the dialog or the started activity with a generated picture, and waits
 * with LuaHost.awaitEvent until the answer lands in Dict. Uploads go to a loopback HttpServer made
 * by serve, which records each request body in received and replies with a fixed image URL that
 * the answer must echo. The helper decode reads a QR image back with ZXing, so that createQR can
 * be checked independently of the game's own scanner.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.Dict;
import com.sun.net.httpserver.HttpServer;
import com.tallalix.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pick and upload images, screenshot and album, QR codes, from the started Game. */
@RunWith(RobolectricTestRunner.class)
public class ImageAndQrJobsTest {
	/**
	 * This holds the request bodies recorded by the server; it is written on the server's threads
	 * while the test thread reads it, hence the copy-on-write list.
	 */
	private final List<byte[]> received = new CopyOnWriteArrayList<>();

	// the player picks a picture from the album; it goes up as the head image
	@Test
	public void uploadHeadImagePicksFromTheAlbumAndUploadsIt() throws Exception {
		Game game = LuaHost.start();
		// The server's reply is the URL that the game should report as the uploaded image's
		// address.
		HttpServer server = serve("http://127.0.0.1/head/42.jpg");
		String event = HandlerManager.kUploadHeadImage;
		// The event is reset so that awaitEvent waits for this call's answer and not an older one.
		LuaHost.reset(event);
		LuaHost.call(game, event, new JSONObject().put("url", url(server)).put("app", "1").put("action", "head").toString());
		// Item 1 of the source dialog is the album, which is shown by the ACTION_PICK intent
		// checked next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked picture comes back as a file URI, the way an album app answers.
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(game))));
		// The upload runs after the pick, and the server is stopped only once the answer is in.
		LuaHost.awaitEvent(game, event);
		server.stop(0);

		JSONObject answer = new JSONObject(LuaHost.result(event));
		assertEquals("http://127.0.0.1/head/42.jpg", answer.getString(HandlerManager.kImageUrl));
		assertEquals(1, received.size());
		// ISO-8859-1 maps each byte to one char, so the binary image bytes cannot break the text
		// search.
		String body = new String(received.get(0), StandardCharsets.ISO_8859_1);
		// The multipart file part is named file and carries the same file name that the answer
		// reports.
		assertTrue(body.contains("name=\"file\";filename=\"" + answer.getString(HandlerManager.kImageName) + "\""));
		// The action value head travels as a separate form field in the same upload.
		assertTrue(body.contains("\r\n\r\nhead\r\n"));
	}

	// chooseImage keeps the picture, uploadFeedbackImage sends it
	@Test
	public void chooseImageKeepsThePictureAndUploadFeedbackImageSendsIt() throws Exception {
		Game game = LuaHost.start();
		LuaHost.reset("chooseImage");
		LuaHost.call(game, "chooseImage", "{}");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(game))));
		LuaHost.awaitEvent(game, "chooseImage");
		// chooseImage only keeps the picture and answers with its path; nothing is uploaded yet.
		assertTrue(new File(new JSONObject(LuaHost.result("chooseImage")).getString("path")).isFile());

		HttpServer server = serve("http://127.0.0.1/feedback/7.jpg");
		LuaHost.reset("uploadFeedbackImage");
		// The parameter names no picture, so the upload sends the one kept by chooseImage.
		LuaHost.call(game, "uploadFeedbackImage", new JSONObject().put("url", url(server)).toString());
		LuaHost.awaitEvent(game, "uploadFeedbackImage");
		server.stop(0);
		assertEquals("http://127.0.0.1/feedback/7.jpg",
				new JSONObject(LuaHost.result("uploadFeedbackImage")).getString(HandlerManager.kImageUrl));
		// Exactly one body arrives, so chooseImage itself sent nothing.
		assertEquals(1, received.size());
	}

	// RequestGallery's message opens the gallery; the picture lands at savePath
	@Test
	public void requestGalleryOpensTheGalleryAndSavesThePicture() throws Exception {
		Game game = LuaHost.start();
		File save = new File(game.getFilesDir(), "images/gallery.jpg");
		// The file is deleted first, so a non-zero length at the end proves this call wrote it.
		save.delete();
		LuaHost.reset("RequestGallery");
		LuaHost.call(game, "RequestGallery", new JSONObject().put("savePath", save.getPath()).toString());
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		// The gallery is opened with request code 100, and capture below uses 101.
		assertEquals(100, pick.requestCode);
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(game))));
		LuaHost.awaitEvent(game, "RequestGallery");
		assertEquals(save.getPath(), new JSONObject(LuaHost.result("RequestGallery")).getString("path"));
		assertTrue(save.length() > 0);
	}

	// RequestCapture's message opens the camera; its photo lands at savePath
	@Test
	public void requestCaptureOpensTheCameraAndSavesThePhoto() throws Exception {
		Game game = LuaHost.start();
		File save = new File(game.getFilesDir(), "images/capture.jpg");
		LuaHost.reset("RequestCapture");
		// maxSide 20 limits the longer side of the saved photo.
		LuaHost.call(game, "RequestCapture", new JSONObject().put("savePath", save.getPath()).put("maxSide", 20).toString());
		IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(101, camera.requestCode);
		// The camera intent names, under EXTRA_OUTPUT, the URI where the camera app should write
		// its photo.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The game reads that URI back, so the shadow resolver is given the test picture's bytes
		// to serve for it.
		shadowOf(game.getContentResolver()).registerInputStream(output,
				new FileInputStream(picture(game)));
		// The result carries no data intent, because the photo is found at the output URI.
		shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
		LuaHost.awaitEvent(game, "RequestCapture");
		assertEquals(save.getPath(), new JSONObject(LuaHost.result("RequestCapture")).getString("path"));
		// The 40 by 30 picture is scaled so its longer side is 20, which gives a width of 20 and a
		// height of 15.
		assertEquals(20, ImageIO.read(save).getWidth());
	}

	// the screenshot of the GL surface goes to the album (Robolectric has no GL: the pixels
	// read are blank), then an image file is saved to the album
	@Test
	public void screenshotAndImageAreSavedToTheAlbum() throws Exception {
		Game game = LuaHost.start();
		LuaHost.reset("takeScreenShotAndSaveToLocal");
		LuaHost.reset(HandlerManager.kSaveImageToPhotoAlbumCallBack);
		LuaHost.call(game, "takeScreenShotAndSaveToLocal", new JSONObject().put("title", "shot.png")
				.put("width", 16).put("height", 8).toString());
		// flag 1 is answered at once by the call, while the album answer arrives later through the
		// save callback.
		assertEquals(1, new JSONObject(LuaHost.result("takeScreenShotAndSaveToLocal")).getInt("flag"));
		JSONObject saved = awaitSaved(game);
		assertEquals("shot.png", saved.getString("photoName"));
		// The saved image keeps the requested 16 by 8 size.
		assertEquals(16, ImageIO.read(new File(saved.getString("imagePath"))).getWidth());

		LuaHost.reset(HandlerManager.kSaveImageToPhotoAlbumCallBack);
		LuaHost.call(game, "saveImageToPhotoAlbum", new JSONObject().put("imagePath", picture(game).getPath()).toString());
		saved = awaitSaved(game);
		// The album name is taken from the source file's name.
		assertEquals("picture.png", saved.getString("photoName"));
		assertTrue(new File(saved.getString("imagePath")).length() > 0);
	}

	// createQR writes a code that reads back; the scanner reads it from the album and Lua
	// hears the text
	@Test
	public void createQrWritesAReadableCodeAndScanQrReadsItBack() throws Exception {
		Game game = LuaHost.start();
		File image = new File(game.getFilesDir(), "qr/invite.jpg");
		// The old image is removed so that the decode below can only read a freshly written code.
		image.delete();
		String text = "https://127.0.0.1/invite?mid=42";
		LuaHost.reset("onCreateQRCallBack");
		// needIcon asks for an icon in the code, and the decode below shows it stays readable at
		// side 300.
		LuaHost.call(game, "createQR", new JSONObject().put("imagePath", image.getPath()).put("extParams", text)
				.put("sideLength", 300).put("needIcon", true).toString());
		LuaHost.awaitEvent(game, "onCreateQRCallBack");
		assertEquals(1, new JSONObject(LuaHost.result("onCreateQRCallBack")).getInt("isSuccess"));
		assertEquals(text, decode(image));

		// The camera permission is granted first, so scanQR starts the scanner straight away with
		// request code 4102.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		LuaHost.reset("onScanQRCallBack");
		LuaHost.call(game, "scanQR", null);
		IntentForResult scan = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(4102, scan.requestCode);
		// The scanner activity is built from the game's own intent and carried through its start.
		ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
		// The album button in the scanner opens a picker, which is answered with the QR image.
		capture.get().findViewById(com.tallalix.zxing.R.id.album).performClick();
		Intent album = shadowOf(capture.get()).getNextStartedActivityForResult().intent;
		// The pause and resume around the result follow the lifecycle of an activity that gets its
		// result back.
		capture.pause();
		shadowOf(capture.get()).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		capture.resume();
		// The scanner finishes once it has read the code from the picture.
		LuaHost.await(game, () -> capture.get().isFinishing());
		// The scanner's result code and intent are handed back to the game as the scan's activity
		// result.
		shadowOf(game).receiveResult(scan.intent, shadowOf(capture.get()).getResultCode(),
				shadowOf(capture.get()).getResultIntent());
		LuaHost.awaitEvent(game, "onScanQRCallBack");
		JSONObject answer = new JSONObject(LuaHost.result("onScanQRCallBack"));
		assertEquals(1, answer.getInt("isSuccess"));
		assertEquals(text, answer.getString("data"));
	}

	@Test
	public void createQrWithNoTextAnswersFailure() throws Exception {
		Game game = LuaHost.start();
		LuaHost.reset("onCreateQRCallBack");
		// An empty extParams leaves nothing to encode.
		LuaHost.call(game, "createQR", new JSONObject().put("imagePath", new File(game.getFilesDir(), "qr/none.jpg").getPath())
				.put("extParams", "").put("sideLength", 300).toString());
		LuaHost.awaitEvent(game, "onCreateQRCallBack");
		assertEquals(0, new JSONObject(LuaHost.result("onCreateQRCallBack")).getInt("isSuccess"));
	}

	private static String decode(File image) throws Exception {
		BufferedImage img = ImageIO.read(image);
		// The pixels are read as ARGB ints, row by row, which is the layout RGBLuminanceSource
		// takes.
		int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		// HybridBinarizer turns luminance into black and white, and MultiFormatReader throws if it
		// finds no code.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)))).getText();
	}

	/** A small picture, as an album holds. */
	private static File picture(Game game) throws IOException {
		File file = new File(game.getCacheDir(), "picture.png");
		// A 40 by 30 solid blue picture is small and has a known size for the scaling checks; each
		// call rewrites the same cache file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private JSONObject awaitSaved(Game game) throws Exception {
		// Every album save is expected to succeed, so the helper asserts isSuccess before handing
		// back the answer.
		LuaHost.awaitEvent(game, HandlerManager.kSaveImageToPhotoAlbumCallBack);
		JSONObject saved = new JSONObject(LuaHost.result(HandlerManager.kSaveImageToPhotoAlbumCallBack));
		assertEquals(1, saved.getInt("isSuccess"));
		return saved;
	}

	/** A server on 127.0.0.1 that keeps each upload and answers with answer. */
	private HttpServer serve(String answer) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The single context at / catches every path, including /upload.
		server.createContext("/", exchange -> {
			// The whole body is read before replying, so it is complete when the test inspects it.
			received.add(exchange.getRequestBody().readAllBytes());
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		// The host is the loopback address the server binds to, and the port is the one chosen at
		// bind time.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

}
