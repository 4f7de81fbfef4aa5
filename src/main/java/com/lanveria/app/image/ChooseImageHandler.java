package com.lanveria.app.image;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanveria.app.common.RequestResult;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUpload;
import com.lanveria.customerservice.IMImageUtils;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;

import org.json.JSONObject;

import java.io.File;

/**
 * Lets the player take a photo or pick one from the gallery, crops it square where the system
 * offers a crop screen, then uploads it as the head image (UploadHeadImage) or a question image
 * (UploadQuestionImage), or keeps it for the feedback upload (chooseImage, then
 * uploadFeedbackImage).
 *
 * The Lua param is JSON: "url" of the upload, optional "fileKey" (form field of the file,
 * "file"), "app", "action" (form fields), "timeout" (ms), "size" (longest side in px). Lua hears
 * {"ImageName", "ImageUrl": the server's answer} after an upload, {"ImageName", "path"} after
 * chooseImage, or a failure.
 */
public class ChooseImageHandler {
	private static final String TAG = "ChooseImageHandler";
	public static final int REQUEST_TAKE_PHOTO = 4097;
	public static final int REQUEST_PICK_PHOTO = 4098;
	public static final int REQUEST_CROP = 4099;
	private static final int TYPE_HEAD = 1;
	private static final int TYPE_QUESTION = 2;
	private static final int TYPE_FEEDBACK = 3;

	private static ChooseImageHandler instance;
	/** The picture chooseImage kept, for UploadFeedbackImage. */
	static String chosenImagePath;

	private final Game game;
	private int type;
	private JSONObject param = new JSONObject();
	private Uri photoUri;
	private Uri cropUri;

	private ChooseImageHandler(Game game) {
		this.game = game;
	}

	public static synchronized ChooseImageHandler getInstance(Game game) {
		if (instance == null || instance.game != game) {
			instance = new ChooseImageHandler(game);
		}
		return instance;
	}

	public void startUploadHeadImage(Bundle data) {
		start(TYPE_HEAD, data);
	}

	public void startUploadQuestionImage(Bundle data) {
		start(TYPE_QUESTION, data);
	}

	/** chooseImage: the picture is only kept, for uploadFeedbackImage. */
	public void startUploadFeedbackImage(Bundle data) {
		start(TYPE_FEEDBACK, data);
	}

	private void start(int type, Bundle data) {
		this.type = type;
		try {
			param = new JSONObject(data.getString("data"));
		} catch (Exception e) {
			param = new JSONObject();
		}
		new AlertDialog.Builder(game)
				.setItems(new String[] { "ถ่ายรูป", "เลือกจากอัลบั้ม" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							game.requestPermissionCamera();
						} else {
							doPickPhotoFromGallery();
						}
					}
				})
				.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish(null);
					}
				})
				.show();
	}

	/** Starts the camera (request 4097); the photo goes to a new MediaStore entry. */
	public void doTakePhoto() {
		photoUri = newImageUri();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startForResult(intent, REQUEST_TAKE_PHOTO);
	}

	private void doPickPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startForResult(intent, REQUEST_PICK_PHOTO);
	}

	public void onTakePhotoFinish(Intent data) {
		crop(photoUri);
	}

	public void onPickPhotoFromGalleryFinish(Intent data) {
		crop(data != null ? data.getData() : null);
	}

	/** Result of the system crop screen (4099): a small bitmap in "data", or the output Uri. */
	public void onSaveBitmap(Intent data) {
		Bitmap bitmap = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
		if (bitmap != null) {
			File file = uploadFile();
			finish(IMImageUtils.saveJpeg(bitmap, file, getSize()) ? file : null);
		} else {
			save(cropUri);
		}
	}

	/** Result of a crop library's screen (69): the output Uri in its extra, else in the data. */
	public void handleCropResult(Intent data) {
		Uri output = null;
		if (data != null) {
			output = data.getParcelableExtra("com.yalantis.ucrop.OutputUri");
			if (output == null) {
				output = data.getData();
			}
		}
		save(output != null ? output : cropUri);
	}

	/** Square crop of head and question images where the device has a crop screen. */
	private void crop(Uri src) {
		if (src == null) {
			finish(null);
			return;
		}
		if (type != TYPE_FEEDBACK) {
			cropUri = newImageUri();
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(src, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", getSize());
			intent.putExtra("outputY", getSize());
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (cropUri != null && intent.resolveActivity(game.getPackageManager()) != null) {
				game.startActivityForResult(intent, REQUEST_CROP);
				return;
			}
		}
		save(src);
	}

	private void save(Uri src) {
		File file = uploadFile();
		finish(src != null && IMImageUtils.saveScaledJpeg(game, src, file, getSize()) ? file : null);
	}

	/** Drops the MediaStore entries, then uploads the picture or keeps it. */
	private void finish(File file) {
		for (Uri uri : new Uri[] { photoUri, cropUri }) {
			if (uri != null) {
				try {
					game.getContentResolver().delete(uri, null, null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		photoUri = null;
		cropUri = null;
		if (type == TYPE_FEEDBACK) {
			chosenImagePath = file != null ? file.getAbsolutePath() : null;
			String result = null;
			if (file != null) {
				try {
					result = new JSONObject().put(HandlerManager.kImageName, file.getName())
							.put("path", file.getAbsolutePath()).toString();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			reply(HandlerManager.kChooseImage, result);
		} else if (file == null) {
			reply(getEvent(), null);
		} else {
			upload(getEvent(), file.getAbsolutePath(), param);
		}
	}

	private String getEvent() {
		return type == TYPE_HEAD ? HandlerManager.kUploadHeadImage : HandlerManager.kUploadQuestionImage;
	}

	private int getSize() {
		return param.optInt("size", type == TYPE_FEEDBACK ? 1024 : 300);
	}

	private File uploadFile() {
		return new File(new File(game.getCacheDir(), "upload"), "image_" + System.currentTimeMillis() + ".jpg");
	}

	private Uri newImageUri() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			return game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			game.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			finish(null);
		}
	}

	/** Uploads path as multipart form data (FileUpload) on a worker thread, then answers event. */
	static void upload(final String event, final String path, final JSONObject param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String url = param.optString("url");
				if (!TextUtils.isEmpty(url) && path != null && new File(path).isFile()) {
					String name = new File(path).getName();
					RequestResult requestResult = new FileUpload().upload(url, path, name, param.optInt("timeout", 10000),
							"", "", param.optString("fileKey", "file"), "image/jpeg", param.optString("app"),
							param.optString("action"));
					if (requestResult.code == 1) {
						try {
							result = new JSONObject().put(HandlerManager.kImageName, name)
									.put(HandlerManager.kImageUrl, requestResult.retStr).toString();
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				}
				reply(event, result);
			}
		}, "ImageUpload").start();
	}

	static void reply(final String event, final String result) {
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(event, result);
			}
		});
	}
}
