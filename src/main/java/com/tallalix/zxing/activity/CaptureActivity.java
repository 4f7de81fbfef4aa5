/*
 * Decodes a code from camera preview frames or from an album picture, and finishes with its text.
 * Each frame is asked for through a one-shot preview callback and handed to a decode HandlerThread
 * that onResume creates. The outcome returns to the main-thread handler, which either returns the
 * result or asks for the next frame, so one preview frame is decoded at a time. onActivityResult
 * stores album picks, and onResume posts them to the decode thread.
 */
package com.tallalix.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.R;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a code with the camera, or reads it from a picture of the album, and returns its text in
 * the "result" extra with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int REQUEST_ALBUM = 1;
	/**
	 * Longest side, in pixels, that an album picture may keep after subsampling.
	 */
	private static final int MAX_ALBUM_SIDE = 1024;

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private Uri albumUri;
	/**
	 * Used from the decode thread, and reset after every attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	/** Decode outcomes, on the UI thread. */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				returnResult((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				// arg1 carries the source set by report. An album failure shows a message and
				// stops there, while a preview failure asks for the next frame, which keeps the
				// scan loop running.
				if (msg.arg1 == R.id.decode_from_album) {
					Toast.makeText(CaptureActivity.this, "ไม่พบคิวอาร์โค้ดในรูปภาพ", Toast.LENGTH_SHORT).show();
				} else {
					requestPreviewFrame();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		reader.setHints(hints);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_ALBUM);
			}
		});
		// The scan line slides from the top of its parent to 98% of its height every 2 seconds,
		// without end.
		TranslateAnimation scan = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.98f);
		scan.setDuration(2000);
		scan.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.capture_scan_line).startAnimation(scan);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread is made on each resume, since onPause makes the previous one quit.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decodePreview((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.decode_from_album) {
					decodeAlbum((Uri) msg.obj);
				} else if (msg.what == R.id.quit) {
					getLooper().quit();
				}
			}
		};
		// A picture picked while paused is decoded now that decodeHandler exists again.
		if (albumUri != null) {
			decodeHandler.obtainMessage(R.id.decode_from_album, albumUri).sendToTarget();
			albumUri = null;
		}
		// If the surface outlived the pause, the camera is reopened here; otherwise surfaceCreated
		// opens it.
		if (surfaceHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// Quit is queued behind any pending decode messages. Setting decodeHandler to null makes
		// onPreviewFrame drop later frames.
		decodeHandler.sendEmptyMessage(R.id.quit);
		decodeHandler = null;
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A later call is ignored while a holder is kept; surfaceDestroyed clears it so a new
		// surface opens the camera again.
		if (surfaceHolder == null) {
			surfaceHolder = holder;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only when the device lists it; otherwise the default mode
			// stays.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// The screen is portrait and the sensor landscape; codes decode in any rotation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			requestPreviewFrame();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a half-opened camera so a later openCamera can try again.
			closeCamera();
			// The album still works without a camera.
			Toast.makeText(this, "ไม่สามารถเปิดกล้องได้", Toast.LENGTH_SHORT).show();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release so no frame reaches onPreviewFrame from a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void requestPreviewFrame() {
		if (camera != null) {
			// Only the next frame is delivered; the next request comes from a failed decode.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		if (decodeHandler != null && data != null && size != null) {
			decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
		}
	}

	private void decodePreview(byte[] data, int width, int height) {
		String text = null;
		// The luminance plane of width*height bytes comes first in the frame, so a shorter buffer
		// is skipped; 640x480 needs at least 307200 bytes.
		if (data.length >= width * height) {
			text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		}
		// A failed or skipped frame is reported as a failure, which asks for the next frame.
		report(text, R.id.decode);
	}

	private void decodeAlbum(Uri uri) {
		String text = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, without allocating pixels.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits: 4000x3000 gives 4000, then 2000,
			// then 1000, so inSampleSize is 4 and the bitmap is about 1000x750.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_ALBUM_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap != null) {
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				text = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		report(text, R.id.decode_from_album);
	}

	private String decode(LuminanceSource source) {
		try {
			// Any failure to find or read a code makes the result null.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// Runs in finally so that state from one attempt does not carry into the next.
			reader.reset();
		}
	}

	private void report(String text, int from) {
		if (text != null) {
			handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			handler.obtainMessage(R.id.decode_failed, from, 0).sendToTarget();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null) {
			// Decoded once onResume has started the decode thread again.
			albumUri = data.getData();
		}
	}

	private void returnResult(String text) {
		// create returns null when the sound cannot be prepared; the beep is then skipped and the
		// result still returns. Otherwise the player releases itself when the beep ends.
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
	}
}
