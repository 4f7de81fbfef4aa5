package com.lanveria.engine.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * One pick from the gallery, the twin of CameraImpl: the caller sets path, title, size, edit,
 * format and quality before open(); the outcome reaches native code through nativeEvent as a flag
 * and the saved file's path (or the crop file's name).
 */
public class GalleryImpl {
	public static int REQ_ID_GALLERY; // request id of the gallery
	public static int REQ_ID_CROP; // request id of crop image
	private static final int GALLERY_OPEN_ERROR = -1;
	private static final int GALLERY_OPEN_NO_PERMISSION = -2;
	private static final int GALLERY_OPEN_CANCEL = 0;
	private static final int GALLERY_OPEN_SUCCESS = 1;
	private static final int IMAGE_PNG = 0;
	public String path; // where to save picture
	public String title; // title of the chooser
	public int width;
	public int height;
	public boolean edit; // whether to edit before save or not
	public int format; // format of output IMAGE_PNG or IMAGE_JPG
	public int quality;

	private String cropImageName;

	static native void nativeEvent(int flag, String name);

	private void onResult(final int flag, final String name) {
		Device.getInstance().run_in_main_thread(new Runnable() {
			@Override
			public void run() {
				nativeEvent(flag, name);
			}
		});
	}

	public void open() {
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			Device.getActivity().startActivityForResult(Intent.createChooser(intent, title), REQ_ID_GALLERY);
		} catch (SecurityException e) {
			onResult(GALLERY_OPEN_NO_PERMISSION, "");
		} catch (Exception e) {
			onResult(GALLERY_OPEN_ERROR, "");
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_ID_GALLERY) {
			if (resultCode != Activity.RESULT_OK) {
				onResult(GALLERY_OPEN_CANCEL, "");
			} else if (data == null || data.getData() == null) {
				onResult(GALLERY_OPEN_ERROR, "");
			} else {
				onPicked(data.getData());
			}
			return true;
		} else if (requestCode == REQ_ID_CROP) {
			if (resultCode != Activity.RESULT_OK) {
				onResult(GALLERY_OPEN_CANCEL, "");
			} else {
				onResult(GALLERY_OPEN_SUCCESS, cropImageName);
			}
			return true;
		}
		return false;
	}

	/**
	 * The picked image is copied next to the output first, as the camera's capture is.
	 */
	private void onPicked(Uri uri) {
		File copy = new File(path, Utils.randomFileName(".tmp"));
		try {
			InputStream in = Device.getActivity().getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			if (edit) {
				crop(uri, copy);
			} else {
				String fullpath = Utils.saveBitmap(copy, width, height, path, format == IMAGE_PNG ? CompressFormat.PNG : CompressFormat.JPEG, quality);
				onResult(fullpath != null ? GALLERY_OPEN_SUCCESS : GALLERY_OPEN_ERROR, fullpath != null ? fullpath : "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onResult(GALLERY_OPEN_ERROR, "");
		} finally {
			copy.delete();
		}
	}

	private void crop(Uri uri, File copy) {
		cropImageName = Utils.randomFileName(format == IMAGE_PNG ? ".png" : ".jpg");
		Point r = Utils.calcScaleSize(copy.getAbsolutePath(), width, height);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("aspectX", r.x);
		intent.putExtra("aspectY", r.y);
		intent.putExtra("outputX", r.x);
		intent.putExtra("outputY", r.y);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + path + cropImageName));
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", (format == IMAGE_PNG ? CompressFormat.PNG : CompressFormat.JPEG).toString());
		Device.getActivity().startActivityForResult(intent, REQ_ID_CROP);
	}
}
