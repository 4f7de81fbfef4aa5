/*
 * Runs a photo flow through external activities and reports the outcome to native code. open names
 * a random .jpg under path and launches the system capture intent with that file as output; the
 * result comes back through onActivityResult, routed by request code. If edit is false, the
 * capture is scaled by Utils.saveBitmap into path in the chosen format; if true, crop launches a
 * crop intent that writes to a second random name. Each outcome ends in nativeEvent on the main
 * thread with a flag (1 success, 0 cancel, -1 error, -2 no permission) and a name, and the
 * temporary capture file is deleted first. path must be non-null before open, since it is read
 * without a null check.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import com.safedk.android.utils.Logger;

import java.io.File;

public class CameraImpl {
	public static int REQ_ID_CAMERA; // request id of system camera
	public static int REQ_ID_CROP; // request id of crop image
	private static final int CAMERA_OPEN_ERROR = -1;
	private static final int CAMERA_OPEN_NO_PERMISSION = -2;
	private static final int CAMERA_OPEN_CANCEL = 0;
	private static final int CAMERA_OPEN_SUCCESS = 1;
	private static final int IMAGE_PNG = 0;
	private static final int IMAGE_JPG = 1;
	private static final int DEFAULT_CAMERA = 0;
	private static final int FRONT_CAMERA = 1; // index of front camera
	public String path; // where to save picture
	public int width;
	public int height;
	public boolean edit; // whether to edit before save or not
	public int format; // format of output IMAGE_PNG or IMAGE_JPG
	public int quality;
	public int id; // camera id to call back

	private String cameraImageName;
	private File cameraImageFile = null;
	private String cropImageName;

	/**
	 * Deletes the temporary capture file, then reports the flag with an empty name on the main
	 * thread.
	 */
	private void onResultFailed(final int flag) {
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().run_in_main_thread(new Runnable() {

			@Override
			public void run() {
				nativeEvent(flag, "");
			}
		});
	}

	/**
	 * name is the full path from saveBitmap on the direct route, but only the bare crop file name
	 * on the crop route.
	 */
	private void onResultSuccess(final String name) {
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().run_in_main_thread(new Runnable() {

			@Override
			public void run() {
				nativeEvent(CAMERA_OPEN_SUCCESS, name);
			}
		});
	}

	/**
	 * Returns true only for the two request codes, so the caller can route any other result
	 * elsewhere.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_ID_CAMERA) {
			onResultCamera(resultCode, data);
			return true;
		} else if (requestCode == REQ_ID_CROP) {
			onResultCrop(resultCode, data);
			return true;
		}
		return false;
	}

	private void onResultCamera(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// With edit set, the capture file is kept until the crop result arrives, where
			// onResultSuccess or onResultFailed deletes it.
			if (edit) {
				crop();
			} else {
				// A capture app can report success without writing the output file, so its
				// existence is checked.
				if (cameraImageFile.exists()) {
					// IMAGE_PNG selects PNG; any other format value selects JPEG.
					String fullpath = Utils.saveBitmap(cameraImageFile, width, height, path, format == IMAGE_PNG ? CompressFormat.PNG : CompressFormat.JPEG, quality);
					if (fullpath != null) {
						onResultSuccess(fullpath);
					} else {
						onResultFailed(CAMERA_OPEN_ERROR);
					}
				} else {
					onResultFailed(CAMERA_OPEN_ERROR);
				}
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}

	private void onResultCrop(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// An OK crop result with no intent data is treated as an error; otherwise the file
			// under cropImageName is assumed written.
			if (data == null) {
				onResultFailed(CAMERA_OPEN_ERROR);
			} else {
				onResultSuccess(cropImageName);
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}

	public void open() {
		// The capture is always a .jpg; the requested format is applied later by saveBitmap or the
		// crop output.
		cameraImageName = Utils.randomFileName(".jpg");
		// Appends a separator when missing, e.g. "/sdcard/pics" becomes "/sdcard/pics/"; an empty
		// path is left as is, because lastIndexOf gives -1 and length minus one is also -1.
		if (path.lastIndexOf(File.separator) != path.length() - 1) {
			path = path + File.separator;
		}
		cameraImageFile = new File(path, cameraImageName);
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
		// With no activity able to handle the capture intent, the same no-permission flag is
		// reported as for a SecurityException.
		if (intent.resolveActivity(Device.getActivity().getPackageManager()) != null) {
			try {
                CameraImpl.safedkStartActivityForResult(Device.getActivity(), intent, REQ_ID_CAMERA);
			} catch (SecurityException e) {
				e.printStackTrace();
				onResultFailed(CAMERA_OPEN_NO_PERMISSION);
			}
		} else {
			onResultFailed(CAMERA_OPEN_NO_PERMISSION);
		}
	}

	private void crop() {
		try {
			Uri imageUri = Uri.fromFile(cameraImageFile);
			cropImageName = Utils.randomFileName(format == IMAGE_PNG ? ".png" : ".jpg");
			if (path.lastIndexOf(File.separator) != path.length() - 1) {
				path = path + File.separator;
			}
			// The scaled size serves both as the crop aspect ratio and as the crop output size.
			Point r = Utils.calcScaleSize(cameraImageFile.getAbsolutePath(), width, height);
			// Built by string concatenation, which relies on path ending in a separator after the
			// check above.
			Uri outputUri = Uri.parse("file://" + path + cropImageName);
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("aspectX", r.x);
			intent.putExtra("aspectY", r.y);
			intent.putExtra("outputX", r.x);
			intent.putExtra("outputY", r.y);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			// The crop result is written to outputUri instead of being returned inside the result
			// intent.
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", (format == IMAGE_PNG ? CompressFormat.PNG : CompressFormat.JPEG).toString());
            CameraImpl.safedkStartActivityForResult(Device.getActivity(), intent, REQ_ID_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			onResultFailed(CAMERA_OPEN_ERROR);
		}
	}

	/**
	 * Native receiver of every outcome flag and file name.
	 */
	static native void nativeEvent(int flag, String name);

    /**
     * Logs the call and starts the activity for a result; a null intent is ignored.
     */
    public static void safedkStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        activity.startActivityForResult(intent, requestCode);
    }
}
