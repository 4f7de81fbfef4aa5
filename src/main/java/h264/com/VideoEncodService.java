/*
 * Lazily created singleton that holds one EncoderData, built by startService(); release() clears
 * the singleton, releases that encoder and drops the reference.
 */
package h264.com;

import com.lanveria.videodemo.utils.EncoderData;

public class VideoEncodService {
	private static VideoEncodService mInstance;
	private static byte[] mLock = new byte[0];
	private static final String TAG = "VideoEncodService";
	public EncoderData encoderDataThread;

	public static VideoEncodService getInstance() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new VideoEncodService();
				}
			}
		}
		return mInstance;
	}

	public void startService(int iW, int iH, int iType, int iTag) {
		encoderDataThread = new EncoderData(iW, iH, iType, iTag);
	}

	public  void release() {
		// Cleared first, so a getInstance() after this returns a new service with no encoder.
		mInstance = null;
		if (encoderDataThread != null) {
			encoderDataThread.release();
		}
		encoderDataThread=null;

	}
}
