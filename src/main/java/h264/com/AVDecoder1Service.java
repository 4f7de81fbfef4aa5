/*
 * Runs the slot-1 H.264 decoding pipeline on a background thread. The constructor sizes and opens
 * the decoder through the unnumbered H264Android entry points, then starts a worker that drains
 * the shared static mRingQueue one frame at a time. Each frame goes to DecoderNal with a null output
 * buffer, and the worker sleeps so that frames go out about once every delta milliseconds. When a
 * frame's recording_uid matches the current speaker and audio is buffered, its timestamp is
 * compared with the audio play timestamp to decide whether to wait, skip pacing, or decode at
 * once. release() clears the flag that ends the loop and, once the loop has ended, closes the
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

public class AVDecoder1Service
{
    private static final String TAG = "AVDecoderOtherService";
    public static final String MSG_VEDIO_DATA = "vedio";
    public static final int START_ENCODE = 1;
    // 视频源数据队列
    public static VedioRingQueue mRingQueue = new VedioRingQueue();

    private int iLength;

    private boolean bDataInit = false;

    private Thread mDecodeVedioThread;

    /**
     * Target milliseconds per frame, set once in the constructor from mFrameValue1 by integer
     * division; for example 15 gives 66 and 25 gives 40.
     */
    public long delta = 0L;

    /**
     * Loop condition for the worker, set false by release() and read at the top of each loop pass.
     */
    private volatile boolean isDecoderVedioThread = true;

    public AVDecoder1Service()
    {
        if (mRingQueue != null)
            mRingQueue.clear();
        // mFrameValue1 must be nonzero here, since integer division by zero throws before the
        // decoder is opened.
        delta = 1000 / CacheRef.getInstance().mFrameValue1;
        int iResult;
        // Frame type 0 picks 352x288 and any other type picks 320x240; an orientation value of 2
        // keeps width first, and any other value swaps width and height.
        if (0 == CacheRef.getInstance().mFrameType1)
        {
            if (Constants.ORI_H == CacheRef.getInstance().mFrameOri1)
                iResult = H264Android.getInstance().InitDecoder(352, 288);
            else
                iResult = H264Android.getInstance().InitDecoder(288, 352);
        }
        else
        {
            if (Constants.ORI_H == CacheRef.getInstance().mFrameOri1)
                iResult = H264Android.getInstance().InitDecoder(320, 240);
            else
                iResult = H264Android.getInstance().InitDecoder(240, 320);
        }

        // Only a return of 1 counts as success; on any other value the decoder is uninitialized
        // and no worker is started, so the service stays idle.
        if (1 != iResult)
        {
            release();
            return;
        }
        // The worker is created only after a successful init, so DecoderNal is reached only on
        // a decoder that opened.
        mDecodeVedioThread = new Thread(new AVDecodeVedioRunnable());
        mDecodeVedioThread.setName("AVDecodeVedioRunnable");
        mDecodeVedioThread.start();
    }

    /**
     * Drops the loop flag and waits for the worker, which sees the flag only when it next reaches
     * the top of its loop (a decode already under way finishes first); then uninitializes the
     * decoder.
     */
    public void release()
    {
        isDecoderVedioThread = false;
        if (null != mDecodeVedioThread)
            try
            {
                mDecodeVedioThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        H264Android.getInstance().UninitDecoder();
    }

    // 解码のスレッド
    class AVDecodeVedioRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                long iBegin;
                LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
                // Clears the received video frame store and the queue, so decoding starts from
                // fresh input rather than frames left from earlier.
                if (null != RecvVedioManager.getInstance())
                    RecvVedioManager.getInstance().getVedioFrame().Clean();
                if (null != mRingQueue)
                    mRingQueue.clear();
                int nCount = 0;
                while (isDecoderVedioThread)
                {
                    // A backlog of 100 or more frames is dropped in full instead of being decoded
                    // late; the loop then starts over and waits for new data.
                    if (mRingQueue.getSize() >= 100)  // 堆积达到100 清除掉
                    {
                        mRingQueue.clear();
                        continue;
                    }

                    int nRet = 0;
                    // Start of this pass, used later to subtract the time spent from the pacing
                    // interval.
                    long videoTime = System.currentTimeMillis();
                    VedioBean vedioBean = mRingQueue.get_first_data();
                    // 没有数据的时候，SystemClock.sleep 20毫秒挂起一段时间；
                    if (nCount > 500)
                    {
                        // After more than 500 empty polls, the counter is reset and the frame
                        // just taken, if any, goes on to be decoded.
                        nCount = 0; // 计数超过500 重新计数
                    }
                    // A null frame, a null payload, or a payload of 3 bytes or fewer counts as an
                    // empty poll.
                    if (null == vedioBean || null == vedioBean.message || vedioBean.message.length == 0 || vedioBean.message.length <= 3)
                    {
                        nCount++;
                        SystemClock.sleep(20);
                        continue;
                    }

                    LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
                    // The audio-synchronized path is taken only when the frame comes from
                    // Constants.iSpeakingUID and VoiceManager.mRecvBuffer holds more than one
                    // item.
                    if (Constants.iSpeakingUID == vedioBean.recording_uid && VoiceManager.mRecvBuffer.size() > 1)
                    {
                        // Positive means the video is ahead of the audio being played, and
                        // negative means it lags; for example, video 10300 and audio 10000 give
                        // 300.
                        int dif_time = (int) (vedioBean.timestamp - Constants.audio_play_time_stamp);

                        LogUtils.d("JetterData Ext", "--------------            " + dif_time);
                        LogUtils.d("Data Ext", "video stamp" + vedioBean.timestamp + "  audio time=" + Constants.audio_play_time_stamp);

                        // Video more than 500ms behind audio: decode without pacing.
                        if (dif_time < 0)
                        {
                            // Lags of 1 to 500 ms are not caught here and fall through to the
                            // paced decode below.
                            if (Math.abs(dif_time) > 500)
                            {
                                SystemClock.sleep(1);
                                nRet = H264Android.getInstance().DecoderNal(vedioBean.message, vedioBean.message.length, null, 0);
                                // Skipping the frame-rate sleep lets lagging frames be consumed
                                // quickly until video catches up.
                                continue;
                            }
                        }
                        else if (dif_time > 500)
                        {
                            if (Constants.audio_play_time_stamp <= 0) //500ms 以上没有音频操作不进入循环做等待
                            {
                                LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
                                // With no audio clock to wait on, the frame is decoded and paced
                                // here, and the shared decode below is skipped.
                                nRet = H264Android.getInstance().DecoderNal(vedioBean.message, vedioBean.message.length, null, 0);
                                iBegin = System.currentTimeMillis() - videoTime;
                                long delta_temp = delta - iBegin;
                                LogUtils.e("JetterData code", "send time\uff1a" + iBegin + " end time:" + delta_temp + " || result value = " + nRet + " data len=" + vedioBean.message.length);
                                if (delta_temp > 0)
                                    try
                                    {
                                        Thread.sleep(delta_temp);
                                    }
                                    catch (Exception e)
                                    {
                                        LogUtils.e("JetterData code", "Thread sleep exception!");
                                    }
                                continue;
                            }
                            else if (dif_time > 150)
                            {
                                // Inside this branch dif_time already exceeds 500, so once audio
                                // has played the worker sleeps for the full lead before decoding,
                                // for example 700 ms for a lead of 700.
                                SystemClock.sleep(dif_time);
                            }
                        }
                        // Reached for leads of 0 to 500 ms, for lags of up to 500 ms, and after
                        // the wait above.
                        nRet = H264Android.getInstance().DecoderNal(vedioBean.message, vedioBean.message.length, null, 0);
                        iBegin = System.currentTimeMillis() - videoTime;
                        // Remaining time in the frame slot: delta 66 with 20 ms spent gives a 46
                        // ms sleep. Because videoTime was taken before any sync sleep, a long wait
                        // above makes this zero or less, so no extra sleep follows.
                        long delta_temp = delta - iBegin;
                        LogUtils.e("JetterData audio", "send time\uff1a" + iBegin + " end time:" + delta_temp + " || result value = " + nRet + " data len=" + vedioBean.message.length);
                        if (delta_temp > 0)
                            try
                            {
                                Thread.sleep(delta_temp);
                            }
                            catch (Exception e)
                            {
                                LogUtils.e("JetterData audio", "Thread sleep exception!");
                            }
                    }
                    else
                    {
                        // Frames from other users, or frames arriving with little buffered audio,
                        // are decoded in arrival order with frame-rate pacing only.
                        nRet = H264Android.getInstance().DecoderNal(vedioBean.message, vedioBean.message.length, null, 0);
                        iBegin = System.currentTimeMillis() - videoTime;
                        long delta_temp = delta - iBegin;
                        LogUtils.e("Jetter normal", "send time\uff1a" + iBegin + " end time:" + delta_temp + " || result value = " + nRet + " data len=" + vedioBean.message.length);
                        if (delta_temp > 0)
                            try
                            {
                                Thread.sleep(delta_temp);
                            }
                            catch (Exception e)
                            {
                                LogUtils.e("Jetter normal", "Thread sleep exception!");
                            }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception from the queue or the decoder ends the worker loop, and nothing
                // here restarts it.
                e.printStackTrace();
            }
            finally
            {
                // The logged flag shows whether the loop ended through release() (false) or
                // through an exception (still true).
                LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
            }
        }
    }
}
