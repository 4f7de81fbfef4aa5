/*
 * Keeps one lazily built manager that owns an AVDecoder6Service. Callers get the instance, call
 * startService to create the decoder, and call release to shut it down.
 */
package h264.com;

import com.lanveria.videodemo.utils.LogUtils;

public class VideoManager6 {

    private static VideoManager6 mInstance;
    private static byte[] mLock = new byte[0];
    private final static String TAG = "VedioManager";
    public AVDecoder6Service mCodec;

    public static VideoManager6 getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new VideoManager6();
                }
            }
        }
        return mInstance;
    }

    public void startService() {
        mCodec = new AVDecoder6Service();
    }

    public void release() {
        LogUtils.e(TAG, "退出语音子房间,关闭语音播放资源");
        // After this, getInstance builds a new manager whose mCodec stays null until startService
        // runs again.
        mInstance = null;
        if (mCodec != null) {
            mCodec.release();
        }
    }
}
