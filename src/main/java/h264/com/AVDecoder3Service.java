/*
 * Runs a separate H.264 decoding pipeline that mirrors the other service but uses the decoder-3
 * entry points and the mFrame*3 settings. Its static mRingQueue belongs to this class, so frames
 * for this decoder are kept apart from the other one. The constructor opens InitDecoder3 and
 * starts a worker that polls the queue, passes each frame to DecoderNal3, and sleeps so output
 * stays near one frame every delta milliseconds. Frames from the current speaker are held back or
 * rushed according to their distance from the audio play timestamp. release() ends the loop, then
 * calls UninitDecoder3.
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

public class AVDecoder3Service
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
     * Milliseconds per frame, computed as 1000 / mFrameValue3 by integer division; 30 gives 33 and
     * 12 gives 83.
     */
    public long delta = 0L;

    private volatile boolean isDecoderVedioThread = true;

    public AVDecoder3Service()
    {
        if (mRingQueue != null)
            mRingQueue.clear();
        // A zero mFrameValue3 would throw here, before any decoder call is made.
        delta = 1000 / CacheRef.getInstance().mFrameValue3;
        int iResult;
        // Type 0 selects 352 by 288 and other types select 320 by 240; orientation 2 passes the
        // larger size first, and any other orientation reverses the pair.
        if (0 == CacheRef.getInstance().mFrameType3)
        {
            if (Constants.ORI_H == CacheRef.getInstance().mFrameOri3)
                iResult = H264Android.getInstance().InitDecoder3(352, 288);
            else
                iResult = H264Android.getInstance().InitDecoder3(288, 352);
        }
        else
        {
            if (Constants.ORI_H == CacheRef.getInstance().mFrameOri3)
                iResult = H264Android.getInstance().InitDecoder3(320, 240);
            else
                iResult = H264Android.getInstance().InitDecoder3(240, 320);
        }

        // Any result other than 1 is a failed init: the decoder is torn down and the constructor
        // returns without a worker thread.
        if (1 != iResult)
        {
            release();
            return;
        }
        // The thread starts last, so it never runs against a decoder that failed to open.
        mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
        mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
        mDecodeVedioThread.start();
    }

    /**
     * Clears the loop flag, waits while a pass already in progress, including any sleep, completes
     * and the worker exits, then closes decoder 3.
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
        H264Android.getInstance().UninitDecoder3();
    }

    // 解码のスレッド
    class AVDecodeVedioRunnableExt implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                long iBegin;
                LogUtils.d(TAG, "start run DecodeAACRunnable :  " + isDecoderVedioThread);
                // Flushes the received frame store and this class's queue, so stale frames are not
                // decoded on start.
                if (null != RecvVedioManager.getInstance())
                    RecvVedioManager.getInstance().getVedioFrame().Clean();
                if (null != mRingQueue)
                    mRingQueue.clear();
                int nCount = 0;
                while (isDecoderVedioThread)
                {
                    // Once 100 frames pile up, all are discarded so playback resumes from new
                    // frames instead of running behind.
                    if (mRingQueue.getSize() >= 100)  // 堆积达到100 清除掉
                    {
                        mRingQueue.clear();
                        continue;
                    }

                    int nRet = 0;
                    // Timestamp of the pass start; every later pacing sleep is measured from here.
                    long videoTime = System.currentTimeMillis();
                    VedioBean vedioBean = mRingQueue.get_first_data();
                    // 没有数据的时候，SystemClock.sleep 20毫秒挂起一段时间；
                    if (nCount > 500)
                    {
                        // More than 500 empty polls reset the counter; the frame just taken is
                        // still used below.
                        nCount = 0; // 计数超过500 重新计数
                    }
                    // Payloads of 3 bytes or fewer, like a missing frame, count toward nCount as
                    // no data.
                    if (null == vedioBean || null == vedioBean.message || vedioBean.message.length == 0 || vedioBean.message.length <= 3)
                    {
                        nCount++;
                        SystemClock.sleep(20);
                        continue;
                    }

                    LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
                    // Only frames whose recording_uid equals Constants.iSpeakingUID, with more
                    // than one item in VoiceManager.mRecvBuffer, are synchronized against audio.
                    if (Constants.iSpeakingUID == vedioBean.recording_uid && VoiceManager.mRecvBuffer.size() > 1)
                    {
                        // Video timestamp minus audio play timestamp: 9500 against 10000 gives
                        // -500, which is not past the lag limit, so that frame is decoded with
                        // normal pacing.
                        int dif_time = (int) (vedioBean.timestamp - Constants.audio_play_time_stamp);

                        LogUtils.d("JetterData Ext", "--------------            " + dif_time);
                        LogUtils.d("Data Ext", "video stamp" + vedioBean.timestamp + "  audio time=" + Constants.audio_play_time_stamp);

                        // Video more than 500ms behind audio: decode without pacing.
                        if (dif_time < 0)
                        {
                            // Only lags strictly beyond 500 ms take the catch-up path; smaller
                            // lags fall through.
                            if (Math.abs(dif_time) > 500)
                            {
                                SystemClock.sleep(1);
                                nRet = H264Android.getInstance().DecoderNal3(vedioBean.message, vedioBean.message.length, null, 0);
                                // The continue leaves out the frame-rate sleep, so several lagging
                                // frames can decode in quick succession.
                                continue;
                            }
                        }
                        else if (dif_time > 500)
                        {
                            if (Constants.audio_play_time_stamp <= 0) //500ms 以上没有音频操作不进入循环做等待
                            {
                                LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");
                                // Decodes immediately with pacing, and the continue keeps the
                                // frame from reaching the second decode below.
                                nRet = H264Android.getInstance().DecoderNal3(vedioBean.message, vedioBean.message.length, null, 0);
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
                                // This is nested in dif_time > 500, so the sleep always lasts more
                                // than 500 ms, for example 800 ms for a lead of 800.
                                SystemClock.sleep(dif_time);
                            }
                        }
                        // The common decode for small leads, small lags, and frames that have just
                        // waited out their lead.
                        nRet = H264Android.getInstance().DecoderNal3(vedioBean.message, vedioBean.message.length, null, 0);
                        iBegin = System.currentTimeMillis() - videoTime;
                        // delta minus elapsed time; with delta 33 and a 10 ms pass the worker
                        // sleeps 23 ms, and after a sync sleep this is negative, so no sleep
                        // follows.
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
                        // Frames outside the speaker sync get fixed frame-rate pacing and no
                        // timestamp checks.
                        nRet = H264Android.getInstance().DecoderNal3(vedioBean.message, vedioBean.message.length, null, 0);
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
                // An exception leaves the loop for good; the thread then ends after the log in
                // finally.
                e.printStackTrace();
            }
            finally
            {
                // A true flag in this log means the loop exited by exception rather than through
                // release().
                LogUtils.d(TAG, "end run DecodeVedioRunnable  :  " + isDecoderVedioThread);
            }
        }
    }
}
