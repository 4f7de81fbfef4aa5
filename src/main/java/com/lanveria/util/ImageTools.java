package com.lanveria.util;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {

	private static final String TAG = "ImageTools";

	/**
	 * Writes the bitmap to dir/photoName on a worker thread (JPEG for a .jpg or .jpeg name, PNG
	 * otherwise) and lets the media scanner add it to the album. Then message 1278 goes to the
	 * game handler with the bundle {path: the file's path, photoName, isSuccess: 1 or 0}. A null
	 * bitmap (an image that could not be decoded) is reported as a failure.
	 */
	public static void savePhotoToSDCardAsync(final Bitmap bitmap, final String dir, final String photoName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(dir, photoName);
				boolean success = false;
				if (bitmap != null) {
					try {
						success = savePhoto(bitmap, file);
					} catch (IOException e) {
						Log.e(TAG, "savePhotoToSDCard " + file + ": " + e);
					}
				}
				if (success) {
					MediaScannerConnection.scanFile(Game.mActivity, new String[] { file.getAbsolutePath() }, null, null);
				}
				Bundle bundle = new Bundle();
				bundle.putString("path", file.getAbsolutePath());
				bundle.putString("photoName", photoName);
				bundle.putInt("isSuccess", success ? 1 : 0);
				Message msg = Message.obtain();
				msg.what = HandlerManager.HANDLER_SAVEIMAGE_TO_PHOTOALBUM;
				msg.setData(bundle);
				Game.getGameHandler().sendMessage(msg);
			}
		}, "savePhotoToSDCard").start();
	}

	private static boolean savePhoto(Bitmap bitmap, File file) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		String name = file.getName().toLowerCase();
		boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			return bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * The file name of a path without its extension: "/sdcard/a/head.png" gives "head".
	 */
	public static String getFileName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
