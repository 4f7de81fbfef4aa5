/*
 * Lazily created singleton holding one AVDecoder3Service; each startService() call constructs a
 * new one, and release() clears the singleton before releasing the current decoder.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager3 {
	private static VideoManager3 mInstance;
	private static byte[] mLock = new byte[0];
	public AVDecoder3Service mCodec;
	private static final String TAG = "VedioManager";

	public static VideoManager3 getInstance() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new VideoManager3();
				}
			}
		}
		return mInstance;
	}

	public void startService() {
		mCodec = new AVDecoder3Service();
	}

	public  void release() {
		LogUtils.e(TAG, "退出语音子房间,关闭语音播放资源");
		// Cleared first, so a later getInstance() creates a new manager that has no decoder.
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
		
	}
}
