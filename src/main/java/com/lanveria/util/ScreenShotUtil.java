package com.lanveria.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Screenshots of the game's GL surface, and the images made from them for sharing.
 */
public class ScreenShotUtil {

	private static final String TAG = "ScreenShotUtil";

	/**
	 * Reads a rectangle of the current frame buffer. It must run on the GL (Lua) thread, where
	 * the engine's context is current. x and y are GL window coordinates, from the bottom left;
	 * GL rows run bottom up, so they are turned over into the bitmap, and the pixels are made
	 * opaque.
	 */
	public static Bitmap saveGLPixels(int x, int y, int width, int height, Bitmap.Config config) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
		GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		IntBuffer rgba = buffer.asIntBuffer();
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			int to = (height - 1 - row) * width;
			for (int col = 0; col < width; col++) {
				// Bytes R, G, B, A read little-endian give 0xAABBGGRR; a Bitmap color is 0xAARRGGBB.
				int p = rgba.get();
				pixels[to + col] = 0xff000000 | (p & 0x0000ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, config);
	}

	/**
	 * Scales the bitmap to the largest size that fits width x height and keeps its shape: a
	 * 1920 x 1080 capture fitted to 1280 x 720 becomes 1280 x 720, a 400 x 400 tile fitted to
	 * 100 x 50 becomes 50 x 50.
	 */
	public static Bitmap compress(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Writes the bitmap as a PNG under fileName in the app's external storage root, replacing an
	 * earlier file of that name, so that a share SDK can read it. Returns null when it can't be
	 * written.
	 */
	public static File saveBitmapAsFile(Bitmap bitmap, String fileName) {
		File file = new File(SDCardUtil.getExternalStorageRootDirectory(), fileName);
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					return file;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "saveBitmapAsFile " + file + ": " + e);
		}
		return null;
	}
}
