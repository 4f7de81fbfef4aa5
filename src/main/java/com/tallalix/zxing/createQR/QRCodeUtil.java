/*
 * Encodes a string as a QR code with zxing and turns the bit matrix into a black-and-white bitmap.
 * addLogo can draw a scaled logo in its centre, and the result is written to a file as JPEG.
 * createQRImage returns true only when compress reports success.
 */
package com.tallalix.zxing.createQR;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成工具，集成zxing
 * 二维码保存至指定文件
 */
public class QRCodeUtil {
	/**
	 * Returns false for null or empty text before doing any work; WriterException and IOException
	 * are caught and printed, and the method then returns false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean createQRImage(String qrurl, int qr_width, int qr_height, Bitmap logoBm, String filePath) {
		try {
			if (qrurl == null || "".equals(qrurl)) {
				return false; 
			}
			
			// 设置二维码相关配置
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// H is zxing's highest error-correction level, so the code stays readable with part of
			// it hidden, as the centred logo does.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// Keeps the quiet border around the code to one module wide.
			hints.put(EncodeHintType.MARGIN, 1);
			
			// 生成二维码
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix bitMatrix = writer.encode(qrurl, BarcodeFormat.QR_CODE, qr_width, qr_height, hints);
			// zxing can return a larger matrix than requested when the content needs more modules,
			// so the sizes are read back from the matrix.
			int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
			for (int y = 0; y < bitMatrix.getHeight(); y++) {
				for (int x = 0; x < bitMatrix.getWidth(); x++) {
					// Row-major layout: pixel (x, y) sits at y * width + x; set bits become opaque
					// black and clear bits opaque white.
					if (bitMatrix.get(x, y)) {
						pixels[y * bitMatrix.getWidth() + x] = 0xff000000;
					}
					else {
						pixels[y * bitMatrix.getWidth() + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());

			//二维码logo
			if (logoBm != null) {
				bitmap = addLogo(bitmap, logoBm);
			}
			
			//保存二维码图片
			if (bitmap != null) {
				// The stream is closed in finally whether compress succeeds, fails or throws.
				FileOutputStream out = new FileOutputStream(filePath);
				try {
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
						return true;
					}
					else {
						return false;
					}
				}
				finally {
					out.close();
				}
			}
			else {
				return false;
			}
		}
		catch (WriterException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 在二维码中间添加Logo图案
	 */
	private static Bitmap addLogo(Bitmap src, Bitmap logo) {
		// Returns null when the source is null or has zero size, and the source unchanged when the
		// logo is null or has zero size.
		if (src == null) {
			return null;
		}
		
		if (logo == null) {
			return src;
		}
		
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();
		
		if (srcWidth == 0 || srcHeight == 0) {
			return null;
		}
		
		if (logoWidth == 0 || logoHeight == 0) {
			return src;
		}
		
		//logo大小为二维码整体大小的1/5
		float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
		
		// scaleFactor sizes the logo to one fifth of the code's width: a 500 px code with a 200 px
		// logo gives 500 / 5 / 200 = 0.5, so the logo is drawn 100 px wide.
		Canvas canvas = null;
		Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		try {
			//初始化画布
			canvas = new Canvas(bitmap);
						
			//在画布绘制二维码
			canvas.drawBitmap(src, 0, 0, null);
			
			//logo添加到二维码
			canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
			// The canvas is scaled about its centre, so the unscaled logo drawn at (src - logo) /
			// 2 ends up centred: with 500 and 200, it spans 150 to 350 before scaling and 200 to
			// 300 after.
			canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		catch (Exception e) {
			// Any drawing error yields null, which createQRImage treats as failure.
			bitmap = null;
			e.getStackTrace();
		}
		return bitmap;
	}
}
