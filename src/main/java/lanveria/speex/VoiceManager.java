/*
 * Single access point that owns one capture service, one playback service and the two static
 * receive queues, each holding at most 200 AudioBean items. LanveriaVoice.mIsBlue picks Bluetooth
 * or microphone capture, both when starting and when releasing. release() clears the queues,
 * releases both services and drops the singleton, so the next getInstance() builds a fresh
 * manager.
 */
package lanveria.speex;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videosdk.LanveriaVoice;

import java.util.concurrent.ArrayBlockingQueue;

public class VoiceManager {
    private static final String TAG = "AudioManager";
    private static VoiceManager mInstance;
    public static ArrayBlockingQueue<AudioBean> mRecvBuffer = new ArrayBlockingQueue<AudioBean>(
            200);
    public static ArrayBlockingQueue<AudioBean> mRecvBufferExt = new ArrayBlockingQueue<AudioBean>(
            200);
    private static byte[] mLock = new byte[0];
    public EchoCancellation m_echo;
    private AudioRecordService mAudioRecord;// 语音采集器
    private BluetoothAudioRecordService mBlueAudioRecord;

    private AudioPlayService mAudioPlay;

    /**
     * 获取VoiceManager实例（单例）
     *
     * @return
     */
    public static VoiceManager getInstance() {
        // Double-checked locking on mLock creates the instance once; the outer check skips locking
        // after that.
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new VoiceManager();
                }
            }
        }
        return mInstance;
    }
    public void release(){
    	mRecvBuffer.clear();
        mRecvBufferExt.clear();
        ReleaseAudioRecord();
        ReleaseAudioPlay();
        mInstance=null;
    }
    /**
     * 打开语音播放
     */
    public void StartAudioPlay() {
        // Queued frames from an earlier session are dropped before playback starts.
        mRecvBufferExt.clear();
        mRecvBuffer.clear();
        if (mAudioPlay == null) {
            mAudioPlay = new AudioPlayService();
        }
        mAudioPlay.startThread();
    }

    /**
     * 关闭语音播放
     */
    public void ReleaseAudioPlay() {
        if (mAudioPlay == null) {
            return;
        }
        mAudioPlay.release();
        mAudioPlay = null;
    }

    /**
     * 打开语音采集
     */
    public void StartAudioRecord() {
        if (LanveriaVoice.getInstance().mIsBlue) {
            // The Bluetooth service starts its own thread when SCO connects, so only the
            // microphone path calls startThread.
            if (mBlueAudioRecord == null) {
                mBlueAudioRecord = new BluetoothAudioRecordService();
            }
        } else {
            if (mAudioRecord == null) {
                mAudioRecord = new AudioRecordService();
            }
            mAudioRecord.startThread();
        }
    }

    /**
     * 关闭语音采集
     */
    public void ReleaseAudioRecord() {
        // mIsBlue must read the same as at StartAudioRecord, since only the matching service is
        // released.
        if (LanveriaVoice.getInstance().mIsBlue) {
            if (mBlueAudioRecord == null) {
                return;
            }
            mBlueAudioRecord.release();
            mBlueAudioRecord = null;
        } else {
            if (mAudioRecord == null) {
                return;
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }

    }

}
