/*
 * Captures 8 kHz mono 16-bit microphone audio in 160-sample frames, noise-suppresses each frame in
 * two 80-sample halves, passes a frame to an AudioEncoder and sends ready encoded data through
 * ApiUtils. The constructor opens the recorder and sets the running flag, startThread runs run()
 * on a new thread, and release() clears the flag and frees the encoder and then the recorder.
 * Muting only stops fetching and sending; the encoder still gets every frame.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

public class AudioRecordService extends Thread {
	private volatile Thread runner; // 线程
	protected AudioRecord m_in_rec; // Audio Record类
	private AudioEncoder mAudioEncoder;
	private boolean bRunning = false;// 录音线程是否在运行

	protected int mSampleRate = 8000; // 8000 Hz 采样频率
	/**
	 * 160 samples at 8000 Hz is 20 ms; run() reads a literal 160, so a change here must change
	 * that read too.
	 */
	protected int mFrameSize = 160; // 单片数据大小
	protected int mFrameRate = 50; // 每秒50片数据
	protected int mFramePeriod = 1000 / mFrameRate; // 每20毫秒一次数据
	public static int m = 0;
	protected boolean muteflag;

	long next_tx_delay;
	long now;
	long last_tx_time = 0;
	int sync_adj = 2;

	/**
	 * 构造
	 */
	public AudioRecordService() {

		int m_in_buf_size = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size * 10);

		LogUtils.d("Record Params", "m_in_buf_size=" + m_in_buf_size
				+ " m_in_rec=" + m_in_rec);
		muteflag = false;
		// Set here, so run() loops as soon as startThread is called; release() clears it.
		bRunning = true;
	}

	/**
	 * 打开线程
	 */
	public void startThread() {
		// runner is never reset, so after release() this instance cannot run again.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	@Override
	public void run() {
		byte[] readBuffer = new byte[mFrameSize];
		short[] audio_in = new short[mFrameSize];
		short[] outTmp = new short[mFrameSize / 2];
		short[] outAfterPro = new short[mFrameSize / 2];
		short[] shortAfterPro = new short[mFrameSize];
		short[] temp = new short[mFrameSize];
		mAudioEncoder = new AudioEncoder();
		mAudioEncoder.startThread();
		// A startRecording failure is only printed; the loop still runs.
		try {
			if (m_in_rec == null)
				return;
			m_in_rec.startRecording();// 开始录音
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		int num = 0;

		while (bRunning) {
			try {
				WebRtcUtils.t_capture = System.currentTimeMillis();
				int len = m_in_rec.read(audio_in, 0, 160);// 读取录入的声音
				// num counts consecutive failed reads: 20 retries 10 ms apart, then the 21st
				// failure posts ERROR_MIC and ends the thread; a good read resets num to 0.
				if (len <= 0) {
					LogUtils.f("AudioRecord", "audio record len = " + len);
					Thread.sleep(10);
					if (num < 20) {
						num++;
						continue;
					}
					num = 0;
					if (LanveriaVoice.getInstance() != null
							&& LanveriaVoice.getInstance().mMessageHandler != null) {
						LanveriaVoice.getInstance().mMessageHandler
								.sendEmptyMessage(Constants.ERROR_MIC);
					}
					return;
				}
				num = 0;
				LogUtils.d("AudioRecord", "record len = " + len + " audio_in ="
						+ audio_in.length);
				long t_now = System.currentTimeMillis();
				// Samples 0–79 are suppressed into shortAfterPro[0..79], then samples 80–159 into
				// shortAfterPro[80..159].
				short[] shortsIn = new short[mFrameSize / 2];
				System.arraycopy(audio_in, 0, shortsIn, 0, mFrameSize / 2);
				WebRtcUtils.getInstance().webrtc_ns.echoNS(shortsIn,
						outTmp);

				System.arraycopy(outTmp, 0, shortAfterPro, 0, outTmp.length);
				shortsIn = new short[mFrameSize / 2];
				System.arraycopy(audio_in, mFrameSize / 2, shortsIn, 0,
						mFrameSize / 2);
				WebRtcUtils.getInstance().webrtc_ns.echoNS(shortsIn,outAfterPro);

				System.arraycopy(outAfterPro, 0, shortAfterPro,
						mFrameSize / 2, mFrameSize / 2);

				// Runs after both halves were copied out, so only audio_in is scaled.
				WaveScale(audio_in, mFrameSize, 1.2f);

				// Logged delay is capture-to-process time plus WebRtcUtils.t_value.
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
							shortAfterPro, 0, mFrameSize);
				}

				// t_now, taken right after the read, is the timestamp sent with the data.
				if (!muteflag) {
					if (mAudioEncoder.isGetData()) {
						try {
							byte[] data = mAudioEncoder.getData();// 取出数据

							if (Constants.isCanPlayAudio) {
								ApiUtils.SendAudioData(data, t_now);
							}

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
	 * Shifts each of shortsIn[i..i+len-1] right by 2 beyond ±6350, otherwise by 1: 8000 becomes
	 * 2000, 100 becomes 50.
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
	 * Sets each of shortsIn[i..i+len-1] to ±12700 beyond ±6350, otherwise doubles it: 7000 becomes
	 * 12700, 3000 becomes 6000.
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

	/**
	 * Scales the first insize samples by alfa, clamping to the short range before the cast
	 * truncates: with 1.2, 30000 gives 36000, clamped to 32767.
	 */
	void WaveScale(short[] shortsIn, int insize, float alfa) {
		for (int i = 0; i < insize; i++) {
			float fs = shortsIn[i] * alfa;
			if (fs < -32767.5) {
				fs = -32768F;
			} else if (fs > 32766.5) {
				fs = 32767F;
			}
			shortsIn[i] = (short) fs;
		}
	}

	// 释放资源
	private void free() {
		try {
			if (m_in_rec != null) {
				m_in_rec.stop();
				m_in_rec.release();
			}
			m_in_rec = null;
		} catch (IllegalStateException e) {
			// maybe already stopped
		}
	}

	// 关闭语音线程和相关资源
	public void release() {
		LogUtils.e("Audio Record", "关闭语音编码资源");
		// The loop ends after its current iteration; the encoder is released before the recorder.
		bRunning = false;
		if (mAudioEncoder != null) {
			mAudioEncoder.release();
		}
		free();

	}

}
