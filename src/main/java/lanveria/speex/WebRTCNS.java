/*
 * Wraps a native noise-suppression library that is loaded when the class initialises. Each
 * instance holds an int handle that the native create call returns. prepare() initialises the
 * handle with mode 3 and must run before echoNS, which returns -1 otherwise. Calling prepare again
 * frees the handle and creates a new one, and close() frees it and resets the state.
 */
package lanveria.speex;

import android.util.Log;

/**
 * android 音频降噪工具类.
 */
public class WebRTCNS {
    private int mNSHandler = -1;
    private boolean mIsInit = false;
    static {
        System.loadLibrary("webrtc_ns");

    }

    public WebRTCNS() {
        mNSHandler = nativeCreateNSInstance();
    }

    public WebRTCNS prepare() {
        if (mIsInit) {
            close();
            mNSHandler = nativeCreateNSInstance();
        }
        // InitNSInstance sets mIsInit itself, so setting it again on the next line does nothing
        // more.
        InitNSInstance(3);
        mIsInit = true;
        return this;
    }

    public void close() {
        if (mIsInit) {
            nativeFreeNSInstance(mNSHandler);
            mNSHandler = -1;
            mIsInit = false;
        }
    }

    private void InitNSInstance(int mode) {
        if (!mIsInit) {
            nativeInitializeNSInstance(mNSHandler);
            nativeSetNSConfig(mNSHandler, mode);
            mIsInit = true;
        }
    }

    /**
     * 对数据进行降噪处理.
     *
     * @param data 要处理的原始数据
     * @param data2 处理后的数据
     * @return int 返回处理结果
     */
    public int echoNS(short[] data, short[] data2) {
        // Returns the native result unless it is -1. It returns -1 when prepare was not called,
        // when the native call fails (which is logged), or when the call throws.
        try {
            if (!mIsInit) {
                return -1;
            } else {
                int r = nativeNSProcess(mNSHandler, data, data2);
                if (r != -1) {
                    return r;
                }
                Log.e("RECORD", "nativeNSProcess nativeNSProcess nativeNSProcess Failed !!!!!!!!!!!");
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    private static native int nativeCreateNSInstance();

    private static native int nativeFreeNSInstance(int NSinst);

    private static native int nativeInitializeNSInstance(int NSinst);

    private static native int nativeSetNSConfig(int NSinst, int mode);

    private static native int nativeNSProcess(int NSinst, short[] agc_in, short[] agc_out);
};
