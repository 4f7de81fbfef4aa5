package com.tallalix.zxing.createQR;

import android.graphics.Bitmap;

import java.io.File;

/** Writes QR code images (QRCodeUtil) off the calling thread and reports each outcome. */
public class QRCreator {
	private static QRCreator instance;

	public static synchronized QRCreator getInstance() {
		if (instance == null) {
			instance = new QRCreator();
		}
		return instance;
	}

	/**
	 * Encodes content as a sideLength x sideLength JPEG at imagePath, with logo (or none) in the
	 * middle; the listener hears the outcome on a worker thread.
	 */
	public void createQR(final String content, final int sideLength, final String imagePath, final Bitmap logo,
			final IQRCreatorListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					File parent = new File(imagePath).getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					success = QRCodeUtil.createQRImage(content, sideLength, sideLength, logo, imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onCreateQRCallBack(success);
				}
			}
		}, "QRCreator").start();
	}
}
