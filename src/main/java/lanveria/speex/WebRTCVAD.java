/*
 * Wraps a native voice-activity-detection library that is loaded when the class initialises. Each
 * instance owns an int handle from the native create call, and prepare() must set it up with mode
 * 0 before echoVAD can do anything. echoVAD returns -1 before prepare, after close, on native
 * failure or on an exception. nativeFilter is public and static, so it can be called without an
 * instance or prepare.
 */
package lanveria.speex;

import android.util.Log;

/**
 * android VAD检测类.
 */
public class WebRTCVAD {
    private int mVADHandler = -1;
	private boolean mIsInit = false;

    static {
        System.loadLibrary("webrtc_vad");
    }

    public WebRTCVAD() {
        mVADHandler =  nativeCreateVADInstance();
    }
    
    /**
     * If already prepared, the old handle is freed and a new one is created before it is
     * initialised again.
     */
    public WebRTCVAD prepare(){
    	if(mIsInit){
    		close();
    		mVADHandler =  nativeCreateVADInstance();
    	}
    	InitVADInstance(0);
    	mIsInit = true;
		return this;
    }
    
    public void close(){
    	if(mIsInit){
        	nativeFreeVADInstance(mVADHandler);
    		mVADHandler = -1;
    		mIsInit = false;
    	}
    }
    
    private void InitVADInstance(int mode) {
    	if(!mIsInit){
    		nativeInitializeVADInstance(mVADHandler);
    		nativeSetVADConfig(mVADHandler, mode);
    		mIsInit = true;
    	}
    }

    /**
     * 对数据进行VAD检测.
     *
     * @param data 要处理的原始数据
     * @param len 要处理多少个short
     * @param sample_rate 采样率
     * @return int 返回处理结果
     */
    public int echoVAD(short[] data, int len, int sample_rate) {
    	try{
	    	if(!mIsInit){
	    		return -1;
	    	}else{
		        // len is passed along unchanged as the number of shorts to process from data,
		        // together with the sample rate in hertz.
		        int r = nativeVADProcess(mVADHandler, data,len,sample_rate);
		        if(r != -1){
		        	return r;
		        }
				// This point is reached only when the native call returned -1; the method then
				// returns -1 below.
				Log.e("RECORD", "nativeVADProcess nativeVADProcess nativeVADProcess Failed !!!!!!!!!!!");
	    	}
    	}catch(Exception e){
    		return -1;
    	}
    	return -1;
    }

    
    
    /**
     * 判断静音区域.
     *
     * @param indata 语音数据
     * @return int （1：语音区域、0：静音区域、-1：error）
     */
    public static native int nativeFilter(short[] indata);

    private static native int nativeCreateVADInstance();

    private static native int nativeFreeVADInstance(int handle);

    private static native int nativeInitializeVADInstance(int handle);

    private static native int nativeSetVADConfig(int handle, int mode);

    private static native int nativeVADProcess(int handle, short[] audio_frame,int audio_frame_length,int sample_rate_hz);
};
