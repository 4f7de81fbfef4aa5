/*
 * Encodes camera frames to H.264 on a worker thread and passes each encoded frame to
 * ApiUtils.SendVideoData. EncoderTask fills the static queue. The constructor opens the encoder
 * handle, sizes the buffers and starts the worker. The worker polls the queue, rotates the frame
 * when the orientation is not ORI_H, encodes it, and sleeps so output stays near mFrameValue
 * frames per second. release() must be the last call, because it stops the worker and then closes
 * the handle.
 */
package com.lanveria.videodemo.utils;

import android.os.SystemClock;

import com.lanveria.videosdk.LanveriaVoice;

import h264.com.H264Encoder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owns one H.264 encoder handle and a worker thread that drains the static mCameraData queue,
 * encodes each frame and passes the result to ApiUtils.SendVideoData.
 */
public class EncoderData {
	private static final String TAG = "EncoderVedioThread";
	/**
	 * Static and shared by every instance, with a capacity of 200; when it is full, offers from
	 * EncoderTask return false and the frame is lost.
	 */
	public static ArrayBlockingQueue<byte[]> mCameraData = new ArrayBlockingQueue<byte[]>(200);
	private int iLength;
	private Thread mEncoderVedioThread;
	/**
	 * Volatile so that clearing it in release() is seen by the worker's loop test.
	 */
	private volatile boolean bEncoderVedioThread = false;
	public long delta = 0;
	public long start = 0;

	public EncoderData(int iW, int iH, int iType, int iTag) 
	{
		// The encoder is opened with width and height swapped when not horizontal, because those
		// frames are rotated by 90 degrees before encoding.
		if(LanveriaVoice.getInstance().mOrientation == Constants.ORI_H)
			encoder = H264Encoder.getInstance().CompressBegin(iW, iH);
		else	
			encoder = H264Encoder.getInstance().CompressBegin(iH, iW);
		h264Buff = new byte[iW*iH];		
		this.iW = iW;
		this.iH = iH;
		mFrameType = iType;
		mFrameValue = iTag;
		iCount = 0;
		// The per-frame time budget in milliseconds, e.g. iTag 15 gives 1000/15 = 66; an iTag of 0
		// throws ArithmeticException here.
		delta = 1000 / mFrameValue;
		bEncoderVedioThread = true;
		mCameraData.clear();
		yuv420p = new byte[this.iW * this.iH * 3 / 2];
		mEncoderVedioThread = new Thread(new AVEncodeVedioRunnable());
		mEncoderVedioThread.setName("AVEncodeVedioRunnable");
		mEncoderVedioThread.start();
	}

	/**
	 * The worker exits at its next loop check after the flag is cleared; the encoder handle is
	 * ended only once the worker has exited.
	 */
	public void release()
	{
		bEncoderVedioThread = false;
		try {
			mEncoderVedioThread.join();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		H264Encoder.getInstance().CompressEnd(encoder);
	}
	
	class AVEncodeVedioRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			try {
				if (mCameraData != null)
					mCameraData.clear();
				int nOutTime = 0;
				while (bEncoderVedioThread)
				{	
					start = System.currentTimeMillis();
					// A full queue means the worker has fallen behind, so the whole backlog is
					// dropped rather than encoding stale frames.
					if(EncoderData.mCameraData.size() >= 200) //视频数据堆积
					{
						EncoderData.mCameraData.clear();
						continue;
					}	
					else if( EncoderData.mCameraData.size() == 0 ) 
					{
						// On an empty queue the elapsed time is checked against delta, and the
						// wait is a fixed 50 ms, e.g. delta 66 and elapsed 0 sleeps 50.
						start = System.currentTimeMillis() - start;
						if(delta - start > 0)
							try {
								Thread.sleep(50);
							}catch (Exception e2) {
								LogUtils.e("no audio", "Thread sleep exception!");
							}
						continue;
					}
					
					// Waits at most 1 ms and returns null if no frame arrived in that time.
					byte[] buffer =  EncoderData.mCameraData.poll(1, TimeUnit.MILLISECONDS);
					
					// 超过次数后丢弃本帧并重新计数
					if(nOutTime > 500)
					{
						nOutTime = 0;
						continue;
					}
						
					// Each empty poll adds to nOutTime and backs off for 20 ms.
					if(null == buffer)
					{
						nOutTime++;
						SystemClock.sleep(20);
						continue;
					}
							
					LogUtils.f("CarmeData", "Buffer Data"+ EncoderData.mCameraData.size());
					if(LanveriaVoice.getInstance().mOrientation == Constants.ORI_H)
					{
						// iCount runs from 0 to mFrameValue-1, so a key frame is requested once
						// per cycle, e.g. at frames 0, 15 and 30 when mFrameValue is 15.
						if(iCount == 0) //I帧
						{
							result = H264Encoder.getInstance().CompressBuffer(encoder,1, buffer, buffer.length, h264Buff);
						}
						else //P帧
						{
							result = H264Encoder.getInstance().CompressBuffer(encoder,0, buffer, buffer.length, h264Buff);
						}
					}
					else
					{
						dataExt = new byte[buffer.length];
						YUV420spRotateNegative90(dataExt, buffer, iW, iH);
						if(iCount == 0) //I帧
						{
							result = H264Encoder.getInstance().CompressBuffer(encoder,1, dataExt, dataExt.length, h264Buff);
						}
						else //P帧
						{
							result = H264Encoder.getInstance().CompressBuffer(encoder,0, dataExt, dataExt.length, h264Buff);
						}
						dataExt = null;
					}
					LogUtils.f("Encoder", "iCount=" + iCount);
					// result is the encoded byte count; exactly that many bytes are copied out
					// because h264Buff is overwritten by the next frame.
					if(result > 0)
					{
						byte[] h264Data = new byte[result];
						System.arraycopy(h264Buff, 0, h264Data, 0, result);
						long sendTime = System.currentTimeMillis();
						
						if(iCount == 0) //I帧
						{
							ApiUtils.SendVideoData(h264Data, LanveriaVoice.getInstance().mOrientation, iCount, sendTime, 1, mFrameType, mFrameValue);
						}
						else //P帧
						{
							ApiUtils.SendVideoData(h264Data, LanveriaVoice.getInstance().mOrientation, iCount, sendTime, 0, mFrameType, mFrameValue);
						}
						// start now holds the time spent on this frame, and the remainder of delta
						// is slept away, e.g. delta 66 and 20 ms spent sleeps 46.
						start = System.currentTimeMillis() - start;
						
						long end = delta - start;
			
						LogUtils.f("Encoder", "iCount=" + iCount + " send time："+start +" end time:" + end + " || result value = " + result + " data len="+buffer.length);
						
						if(end > 0)
							try {
								Thread.sleep(end);
							}catch (Exception ex) {
								LogUtils.e("Encoder", "Thread sleep exception!");
							}
						
						++iCount;
						if(iCount == mFrameValue)
							iCount = 0;
					}
					else
					{
						LogUtils.f("Encoder", "编码失败 encoder="+ encoder + " result = "+result);
						// A failed encode resets the cycle, so the next successful frame is sent
						// as a key frame.
						iCount = 0;
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  "+bEncoderVedioThread);
			}
		}
	}
	
	/**
	 * Rotates an interleaved-chroma frame by 90 degrees counterclockwise into des, which must hold
	 * width*height*3/2 bytes. In the luma pass each output row is one source column, taken from
	 * the right edge leftwards, e.g. width 4 makes the first row source column 3. The chroma pass
	 * copies byte pairs from height/2 rows, moving two columns at a time.
	 */
	void YUV420spRotateNegative90(byte[] des, byte[] src, int width, int height) 
	{
		int uv_t = 0;
		int uv_r = 0;
		if(width == 0 && height == 0)
		{
			uv_t = 0;
			uv_r = 0;
		}
		else
		{
			uv_t = width * height;
			uv_r = height >> 1;
		}
		int nPos = 0;
        for (int j = 0; j < width; j++) 
        {
            for (int i = 0; i < height; i++) 
            {
                des[nPos++] = src[width - 1 - j + i*width];
            }
        }
  
        for (int j = 0; j < width; j += 2) 
        {
            for (int i = 0; i < uv_r; i++) 
            {
            	int nIndex = uv_t + width - 1 - j + i*width;
            	des[nPos] = src[nIndex - 1];
            	des[nPos + 1] = src[nIndex];
                nPos += 2;
            }
        }
	}
	
    /**
     * YV12 to YUV420p(I420)
     */
    private void YV12ToI420(byte[] inputBuffer, byte[] outputBuffer, int width, int height) 
    {
        if (inputBuffer != null && outputBuffer != null) 
        {
            // Y is copied unchanged, then the two quarter-size chroma planes change places, e.g.
            // 352x288 gives a 101376-byte Y plane and two 25344-byte chroma planes.
            System.arraycopy(inputBuffer, 0, outputBuffer, 0, width * height);
            System.arraycopy(inputBuffer, width * height + width * height / 4, outputBuffer, width * height, width * height / 4);
            System.arraycopy(inputBuffer, width * height, outputBuffer, width * height + width * height / 4, width * height / 4);
        }
    }
    
	int iResult = 0;
	int iCount = 0;
	/**
	 * The handle from CompressBegin, used by every CompressBuffer call and closed by CompressEnd
	 * in release().
	 */
	long encoder = 0;
	int result = 0;
	/**
	 * Sized iW*iH, one byte per pixel, as the output space for a single encoded frame.
	 */
	byte[] h264Buff = null;
	
	private int mFrameValue = 0;
	private int mFrameType = 100;
	
	byte[] dataExt = null;
	byte[] yuv420p = null;
	
	int iW = 0;
	int iH = 0;
}
