/*
 * Captures audio over a Bluetooth SCO link in 160-sample frames at 8 kHz, encodes them with an
 * AudioEncoder and sends ready data through ApiUtils. The constructor only registers a receiver
 * for SCO state changes; when SCO connects, the receiver creates the recorder, reports
 * BLUETOOTH_INIT_SUCC, sets the running flag and starts run() on a new thread. Unlike the
 * microphone service, frames reach the encoder without noise suppression or scaling, and failed
 * reads are retried with no limit.
 */
package lanveria.speex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

public class BluetoothAudioRecordService extends Thread {
	private volatile Thread runner; // 线程
	protected AudioRecord m_in_rec; // Audio Record类
	private AudioEncoder mAudioEncoder;
	private boolean bRunning = false;// 录音线程是否在运行

	protected int mSampleRate = 8000; // 8000 Hz 采样频率
	protected int mFrameSize = 160; // 单片数据大小
	protected int mFrameRate = 50; // 每秒50片数据
	protected int mFramePeriod = 1000 / mFrameRate; // 每20毫秒一次数据
	public static int m = 0;
	protected boolean muteflag;
	public AudioManager mAudioManager = null;
	private BroadcastReceiver mScoReceiver;

	long next_tx_delay;
	long now;
	long last_tx_time = 0;
	int sync_adj = 2;

	/**
	 * 构造
	 */
	public BluetoothAudioRecordService() {

		// LanveriaVoice.getInstance() and its mActivity must be non-null when this is constructed.
		mAudioManager = (AudioManager) LanveriaVoice.getInstance().mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		LanveriaVoice.getInstance().mActivity
				.registerReceiver(mScoReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						int state = intent.getIntExtra(
								AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
							mAudioManager.setBluetoothScoOn(true); // 打开SCO
							mAudioManager.adjustVolume(
									AudioManager.ADJUST_RAISE, 0);
							int m_in_buf_size = AudioRecord.getMinBufferSize(
									mSampleRate,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT);
							// The recorder is created before startThread, so the new thread sees
							// it through the happens-before ordering of Thread.start().
							m_in_rec = new AudioRecord(
									MediaRecorder.AudioSource.MIC, mSampleRate,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									m_in_buf_size * 10);
							// After this, later SCO state changes, such as a disconnect, are no
							// longer seen by this service.
							context.unregisterReceiver(this);
							LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.BLUETOOTH_INIT_SUCC);
							bRunning = true;
							startThread();
						} else {
							// Any other state, including -1 when the extra is absent, waits 500 ms
							// and requests SCO again, so the receiver keeps retrying until
							// CONNECTED arrives.
							try {
								// sleep is Thread's static method, so it blocks the thread
								// delivering the broadcast, not this object's thread.
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mAudioManager.startBluetoothSco();
						}
					}

				}, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
		muteflag = false;
	}

	/**
	 * 打开线程
	 */
	public void startThread() {
		// runner is never reset, so capture starts at most once per instance.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	@Override
	public void run() {
		byte[] encodec_data = new byte[mFrameSize];
		short[] audio_in = new short[mFrameSize];
		short[] outTmp = new short[mFrameSize / 2];
		short[] outAfterPro = new short[mFrameSize / 2];
		short[] shortAfterPro = new short[mFrameSize];
		short[] temp = new short[mFrameSize];
		mAudioEncoder = new AudioEncoder();
		mAudioEncoder.startThread();
		// bRunning is false only if release() ran before the thread got here; then neither
		// recording nor the loop starts.
		if (bRunning) {
			m_in_rec.startRecording();// 开始录音
		}

		while (bRunning) {
			try {
				WebRtcUtils.t_capture = System.currentTimeMillis();
				int len = m_in_rec.read(audio_in, 0, 160);// 读取录入的声音
				// A failed read sleeps 10 ms and retries with no limit and no error report.
				if (len <= 0) {
					Thread.sleep(10);
					continue;
				}
				LogUtils.d("AudioRecord", "record len = " + len + " audio_in ="
						+ audio_in.length);
				long t_now = System.currentTimeMillis();

				// Outside the two audio room types the encoder gets temp; in them it gets the raw
				// captured frame.
				if (CacheRef.getInstance().getRoomType() != VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM
						&& CacheRef.getInstance().getRoomType() != VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
					WebRtcUtils.t_process = System.currentTimeMillis();
					long t_time_long = (WebRtcUtils.t_process - WebRtcUtils.t_capture) + WebRtcUtils.t_value;
					Log.d("AudioDelay", "t_value=" + WebRtcUtils.t_value + " t_="
							+ (WebRtcUtils.t_process - WebRtcUtils.t_capture));
					Log.d("AudioDelay", "delay timelong is " + t_time_long);
					// temp 从未写入，这里送入的是静音数据
					mAudioEncoder.putData(System.currentTimeMillis(),
							temp, 0, mFrameSize);

				} else {
					mAudioEncoder.putData(System.currentTimeMillis(),
							audio_in, 0, mFrameSize);
				}

				// When muted, encoded data stays in the encoder; unlike the microphone service,
				// sending does not check Constants.isCanPlayAudio.
				if (!muteflag) {
					if (mAudioEncoder.isGetData()) {
						try {
							byte[] data = mAudioEncoder.getData();// 取出数据
							ApiUtils.SendAudioData(data, t_now);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				Thread.sleep(10);
				LogUtils.d("AudioRecord", "FIN");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/******** 静音功能 *********/
	public void mute() {
		muteflag = true;
	}

	public void demute() {
		muteflag = false;
	}

	/**
	 * Right shift by 2 beyond ±6350, else by 1: 8000 becomes 2000.
	 */
	void calc2(short[] shortsIn, int i, int len) {
		for (int j = 0; j < len; j++) {
			if (shortsIn[i + j] > 6350) {
				shortsIn[i + j] = (short) (shortsIn[i + j] >> 2);
			} else if (shortsIn[i + j] < -6350) {
				shortsIn[i + j] = (short) (shortsIn[i + j] >> 2);
			} else {
				shortsIn[i + j] = (short) (shortsIn[i + j] >> 1);
			}
		}

	}

	/**
	 * ±12700 beyond ±6350, else doubled: 3000 becomes 6000.
	 */
	void calc3(short[] shortsIn, int i, int len) {
		for (int j = 0; j < len; j++) {
			if (shortsIn[i + j] > 6350) {
				shortsIn[i + j] = 12700;
			} else if (shortsIn[i + j] < -6350) {
				shortsIn[i + j] = -12700;
			} else {
				shortsIn[i + j] = (short) (shortsIn[i + j] << 1);
			}
		}

	}

	// 释放资源
	private void free() {
		// Only stops recording; the recorder is not released or cleared here.
		if (m_in_rec != null) {
			m_in_rec.stop();
		}
	}

	// 关闭语音线程和相关资源
	public void release() {
		LogUtils.e("Audio Record", "关闭语音编码资源");
		bRunning = false;
		if (mAudioEncoder != null) {
			mAudioEncoder.release();
		}
		if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		// If SCO never connected, m_in_rec is still null: nothing is released, and the receiver
		// that still waits for SCO is unregistered.
		if (m_in_rec != null) {
			m_in_rec.release();
			m_in_rec = null;
		} else {
			LanveriaVoice.getInstance().mActivity.unregisterReceiver(mScoReceiver);
		}

	}

}
