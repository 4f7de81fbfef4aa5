/*
 * Keeps one lazily built manager that owns an AVDecoder5Service. Callers get the instance, call
 * startService to create the decoder, and call release to shut it down.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager5 {

    private static VideoManager5 mInstance;
    private static byte[] mLock = new byte[0];
    private final static String TAG = "VedioManager";
    public AVDecoder5Service mCodec;

    public static VideoManager5 getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                // The second check under the lock makes two racing first calls still create just
                // one manager.
                if (mInstance == null) {
                    mInstance = new VideoManager5();
                }
            }
        }
        return mInstance;
    }

    public void startService() {
        mCodec = new AVDecoder5Service();
    }

    public void release() {
        LogUtils.e(TAG, "退出语音子房间,关闭语音播放资源");
        mInstance = null;
        if (mCodec != null) {
            mCodec.release();
        }
    }
}
