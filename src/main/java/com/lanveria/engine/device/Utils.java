package com.lanveria.engine.device;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Image helpers of the camera and the gallery.
 */
public class Utils {

	/**
	 * A fresh name with the given extension, e.g. ".jpg".
	 */
	public static String randomFileName(String ext) {
		return UUID.randomUUID().toString().replace("-", "") + ext;
	}

	/**
	 * The image's size scaled down to fit width x height, keeping its shape. A width or height of
	 * 0 or less leaves that side free; an image already small enough keeps its size.
	 */
	public static Point calcScaleSize(String imagePath, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, o);
		int w = o.outWidth;
		int h = o.outHeight;
		if (w <= 0 || h <= 0) {
			return new Point(Math.max(width, 0), Math.max(height, 0));
		}
		float scale = 1.0f;
		if (width > 0) {
			scale = Math.min(scale, (float) width / w);
		}
		if (height > 0) {
			scale = Math.min(scale, (float) height / h);
		}
		return new Point(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
	}

	/**
	 * Writes the image in src, scaled to fit width x height, into dir under a fresh name. Returns
	 * the full path, or null on failure.
	 */
	public static String saveBitmap(File src, int width, int height, String dir, CompressFormat format, int quality) {
		Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		Point size = calcScaleSize(src.getAbsolutePath(), width, height);
		if (size.x != bitmap.getWidth() || size.y != bitmap.getHeight()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
		}
		File out = new File(dir, randomFileName(format == CompressFormat.PNG ? ".png" : ".jpg"));
		FileOutputStream stream = null;
		try {
			out.getParentFile().mkdirs();
			stream = new FileOutputStream(out);
			if (!bitmap.compress(format, quality, stream)) {
				return null;
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
