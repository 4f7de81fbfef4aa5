/*
 * Lazily created singleton holding one AVDecoder2Service; startService() builds a new one each
 * call, and release() clears the singleton, then releases the current decoder.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager2 {
	private static VideoManager2 mInstance;
	private static byte[] mLock = new byte[0];
	public AVDecoder2Service mCodec;
	private static final String TAG = "VedioManager";

	public static VideoManager2 getInstance() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new VideoManager2();
				}
			}
		}
		return mInstance;
	}

	public void startService() {
		mCodec = new AVDecoder2Service();
	}

	public  void release() {
		LogUtils.e(TAG, "退出语音子房间,关闭语音播放资源");
		// Cleared first, so getInstance() afterwards yields a new manager without a decoder.
		mInstance = null;
		if (mCodec != null) {
			mCodec.release();
		}
		
	}
}
