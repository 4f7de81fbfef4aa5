/*
 * Receives the outcome of writing a QR image as one success flag.
 */
package com.tallalix.zxing.createQR;

public interface IQRCreatorListener {
	void onCreateQRCallBack(boolean isSuccess);
}
