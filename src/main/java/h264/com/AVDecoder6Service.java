/*
 * Decodes H.264 packets for decoder slot 6 on its own thread, paced to the frame rate set in
 * CacheRef and, for packets whose recording_uid matches Constants.iSpeakingUID, to the audio play
 * timestamp. The constructor picks the frame size, opens the native decoder and starts the thread
 * only when that call returns 1. Packets come from the static mRingQueue, shared by every instance
 * of this class. release() clears the loop flag, waits for the thread, then closes the native
 * decoder.
 */
package h264.com;

import android.os.SystemClock;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videodemo.videobuffer.VedioRingQueue;

public class AVDecoder6Service {

	private int iLength;
	/**
	 * Volatile so the decode thread sees the false that release() writes from another thread.
	 */
	private volatile boolean isDecoderVedioThread = true;
	private Thread mDecodeVedioThread;
	public static final String MSG_VEDIO_DATA = "vedio";
	/**
	 * Static, so all instances share one queue; the constructor and run() both clear it, dropping
	 * packets queued before decoding starts.
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();
	public static final int START_ENCODE = 1;
	private static final String TAG = "AVDecoderOtherService";
	/**
	 * Target milliseconds per frame; each decode is followed by a sleep of delta minus the time
	 * spent since the packet was taken.
	 */
	public long delta = 0l;
	private boolean bDataInit = false;
	
	public AVDecoder6Service() {
		if (mRingQueue != null) {
			mRingQueue.clear();
		}
		// Integer division, so mFrameValue6 must be nonzero; e.g. 25 gives 40 ms and 15 gives 66
		// ms.
		delta = 1000 / CacheRef.getInstance().mFrameValue6;
		int ireturnValue = 0;
		// Type 0 selects 352x288 and any other value 320x240; ORI_H passes the larger side as
		// width, otherwise the two are swapped.
		if (CacheRef.getInstance().mFrameType6 == 0) {
			// 288*352
			if (CacheRef.getInstance().mFrameOri6 == Constants.ORI_H) {
				// 横屏
				ireturnValue = H264Android.getInstance().InitDecoder6(352, 288);
			} else {
				// 竖屏
				ireturnValue = H264Android.getInstance().InitDecoder6(288, 352);
			}
		} else {
			// 240*320
			if (CacheRef.getInstance().mFrameOri6 == Constants.ORI_H) {
				// 横屏
				ireturnValue = H264Android.getInstance().InitDecoder6(320, 240);
			} else {
				// 竖屏
				ireturnValue = H264Android.getInstance().InitDecoder6(240, 320);
			}
		}
		// 1 is the only success code; on failure no thread exists, so release() skips the join and
		// only uninitialises the decoder.
		if (ireturnValue != 1) {
			release();
		} else {
			mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
			mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
			mDecodeVedioThread.start();
		}
	}

	/**
	 * The loop sees the cleared flag only after its current decode and sleep, so the decoder is
	 * closed only once the thread has ended.
	 */
	public void release() {
		isDecoderVedioThread = false;
		if (mDecodeVedioThread != null) {
			try {
				// No timeout, so the caller blocks until the loop's current wait ends, which can
				// be a full audio lead such as 700 ms plus one frame.
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		H264Android.getInstance().UninitDecoder6();
	}

	class AVDecodeVedioRunnableExt implements Runnable {
		@Override
		public void run() {
			int iTempCount = 0;
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
				if (RecvVedioManager.getInstance() != null) {
					// Empties the receive manager's frame buffer before the first packet is taken.
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				if (mRingQueue != null) {
					mRingQueue.clear();
				}
				while (isDecoderVedioThread) {
					// A backlog of 100 or more packets is dropped whole, so playback skips ahead
					// instead of falling further behind.
					if (mRingQueue.getSize() >= 100) {
						mRingQueue.clear();
						continue;
					}

					long start = System.currentTimeMillis();
					VedioBean vb = mRingQueue.get_first_data();

					// Counts invalid polls; 501 at 20 ms is about 10 s, and only the counter
					// resets: the packet just taken is still decoded.
					if (iTempCount > 500) {
						// 长时间无数据，重置计数
						iTempCount = 0;
					}
					// Needs a non-null payload of at least 4 bytes; anything else counts as an
					// empty poll.
					if (vb != null && vb.message != null && vb.message.length != 0 && vb.message.length > 3) {
						LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
						// Audio sync is used only for the speaking UID and only while more than
						// one audio buffer is queued; other packets take the plain paced path
						// below.
						if (Constants.iSpeakingUID == vb.recording_uid && VoiceManager.mRecvBuffer.size() > 1) {
							// Positive means video is ahead of audio: video 11000 with audio 10300
							// gives 700, video 10000 with audio 10700 gives -700.
							int diff = (int) (vb.timestamp - Constants.audio_play_time_stamp);
							LogUtils.d("JetterData Ext", "--------------            " + diff);
							LogUtils.d("Data Ext", "video stamp" + vb.timestamp + "  audio time=" + Constants.audio_play_time_stamp);
							// Video more than 500 ms behind audio is decoded with no pacing sleep,
							// so the queue drains faster until it catches up.
							if (diff < 0 && Math.abs(diff) > 500) {
								/* 掉帧 */
								SystemClock.sleep(1);
								H264Android.getInstance().DecoderNal6(vb.message, vb.message.length, null, 0);
								continue;
							} else {
								if (diff > 500) {
									// With no audio stamp yet, the frame is decoded at the plain
									// frame rate instead of waiting for audio.
									if (Constants.audio_play_time_stamp <= 0) {
										// 正常，语音未开始进行播放
										LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
										int iReturnValue1 = H264Android.getInstance().DecoderNal6(vb.message, vb.message.length, null, 0);
										// 解码耗时
										long end = System.currentTimeMillis() - start;
										// 将会睡眠的时间
										long codetime = delta - end;
										LogUtils.e("JetterData code", "send time：" + end + " end time:" + codetime + " || result value = " + iReturnValue1 + " data len=" + vb.message.length);
										if (codetime > 0) {
											try {
												Thread.sleep(codetime);
											} catch (Exception e) {
												LogUtils.e("JetterData code", "Thread sleep exception!");
											}
										}
										continue;
									} else {
										// 正常播放
										if (diff > 150) {
											// diff is already above 500 here, so this always runs
											// and waits the whole lead, e.g. 700 ms, before
											// decoding.
											SystemClock.sleep(diff);
										}
									}
								}
								// Reached for diffs from -500 to 500, and after the wait above.
								int iReturnValue = H264Android.getInstance().DecoderNal6(vb.message, vb.message.length, null, 0);
								// 解码耗时
								long end = System.currentTimeMillis() - start;
								// 将会睡眠的时间
								long codetime = delta - end;
								LogUtils.e("JetterData audio", "send time：" + end + " end time:" + codetime + " || result value = " + iReturnValue + " data len=" + vb.message.length);
								// Example: delta 40 and a 15 ms decode sleep 25 ms; after the long
								// wait above end already exceeds delta, so no pacing sleep
								// follows.
								if (codetime > 0) {
									try {
										Thread.sleep(codetime);
									} catch (Exception e) {
										LogUtils.e("JetterData audio", "Thread sleep exception!");
									}
								}
								continue;
							}
						}
						int iReturnValue = H264Android.getInstance().DecoderNal6(vb.message, vb.message.length, null, 0);
						// 解码耗时
						long end = System.currentTimeMillis() - start;
						// 将会睡眠的时间
						long codetime = delta - end;
						LogUtils.e("Jetter normal", "send time：" + end + " end time:" + codetime + " || result value = " + iReturnValue + " data len=" + vb.message.length);
						if (codetime > 0) {
							try {
								Thread.sleep(codetime);
							} catch (Exception e) {
								LogUtils.e("Jetter normal", "Thread sleep exception!");
							}
						}
						continue;
					} else {
						// Empty poll: count it and back off 20 ms before trying again.
						iTempCount++;
						SystemClock.sleep(20);
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop and the thread; the decoder stays open until
				// release() is called.
				e.printStackTrace();
			} finally {
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
			}
		}
	}
}
