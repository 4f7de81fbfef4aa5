package com.lanveria.customerservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Files behind the Uris that pickers and cameras hand back. */
public class IMImageUtils {
	private static final String TAG = "IMImageUtils";

	/**
	 * A readable file path for uri: its own path for a file Uri, else a copy of its bytes in the
	 * cache named after reqCode. "" when it cannot be read.
	 */
	public static String getPath(Context context, Uri uri, int reqCode) {
		if (uri == null) {
			return "";
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File dest = new File(context.getCacheDir(), "im_image_" + reqCode);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return dest.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, uri + ": " + e);
			return "";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Writes the picture at src to dest as a JPEG whose longer side is at most maxSide (no limit
	 * when 0). False when src is no picture or dest cannot be written.
	 */
	public static boolean saveScaledJpeg(Context context, Uri src, File dest, int maxSide) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(src);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(src);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null) {
				return false;
			}
			return saveJpeg(bitmap, dest, maxSide);
		} catch (Exception e) {
			Log.e(TAG, src + ": " + e);
			return false;
		}
	}

	/** Writes bitmap to dest as a JPEG, scaled down so that its longer side is at most maxSide. */
	public static boolean saveJpeg(Bitmap bitmap, File dest, int maxSide) {
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (maxSide > 0 && side > maxSide) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / side,
					bitmap.getHeight() * maxSide / side, true);
		}
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, dest + ": " + e);
			return false;
		}
	}
}
