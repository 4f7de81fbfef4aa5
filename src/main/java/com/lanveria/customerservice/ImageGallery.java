package com.lanveria.customerservice;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.GameActivity;

import org.json.JSONObject;

import java.io.File;

/**
 * Lua's RequestGallery and RequestCapture: a picture from the gallery (request 100) or the
 * camera (request 101) is saved as a JPEG at the savePath Lua gives, and Lua hears
 * {"path": savePath}, or a failure.
 */
public class ImageGallery {
	private static final String TAG = "ImageGallery";
	public static final int REQUEST_GALLERY = 100;
	public static final int REQUEST_CAPTURE = 101;

	/** Where the picture goes; set before the picker or camera starts. */
	public static String savePath;
	private static String luaEvent;
	private static int maxSide;
	/** The camera's output, when the camera could not write to savePath itself. */
	private static Uri captureUri;

	/** @param json {"savePath", "maxSide": longest side in px, 0 or absent for no limit} */
	public static void requestGallery(Activity activity, String json) {
		if (readParam("RequestGallery", json)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			start(activity, intent, REQUEST_GALLERY);
		}
	}

	/** @param json as for requestGallery */
	public static void requestCapture(Activity activity, String json) {
		if (readParam("RequestCapture", json)) {
			new File(savePath).delete();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			start(activity, intent, REQUEST_CAPTURE);
		}
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.e(TAG, luaEvent + ": " + e);
			reply(null);
		}
	}

	private static boolean readParam(String event, String json) {
		luaEvent = event;
		try {
			JSONObject param = new JSONObject(json);
			savePath = param.getString("savePath");
			maxSide = param.optInt("maxSide", 0);
			return true;
		} catch (Exception e) {
			Log.e(TAG, event + " bad param " + json + ": " + e);
			reply(null);
			return false;
		}
	}

	/** Saves the picture in file (else the camera's output) at savePath, and answers Lua. */
	public static void sendFileToLua(File file, String savePath) {
		Activity activity = GameActivity.mActivity;
		Uri src = file.exists() ? Uri.fromFile(file) : captureUri;
		boolean saved = src != null && IMImageUtils.saveScaledJpeg(activity, src, new File(savePath), maxSide);
		if (captureUri != null) {
			activity.getContentResolver().delete(captureUri, null, null);
			captureUri = null;
		}
		String result = null;
		if (saved) {
			try {
				result = new JSONObject().put("path", savePath).toString();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		reply(result);
	}

	private static void reply(final String result) {
		final String event = luaEvent;
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(event, result);
			}
		});
	}
}
