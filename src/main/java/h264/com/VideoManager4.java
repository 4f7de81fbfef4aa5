/*
 * Lazily created singleton holding one AVDecoder4Service; startService() constructs a new one on
 * every call, and release() clears the singleton, then releases the held decoder.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager4 {
	private static VideoManager4 mInstance;
	private static byte[] mLock = new byte[0];
	public AVDecoder4Service mCodec;
	private static final String TAG = "VedioManager";

	public static VideoManager4 getInstance() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new VideoManager4();
				}
			}
		}
		return mInstance;
	}

	public void startService() {
		mCodec = new AVDecoder4Service();
	}

	public  void release() {
		LogUtils.e(TAG, "退出语音子房间,关闭语音播放资源");
		// Cleared first, so getInstance() after this returns a new manager with no decoder.
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
		
	}
}
