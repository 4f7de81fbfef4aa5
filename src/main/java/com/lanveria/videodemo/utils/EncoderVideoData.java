/*
 * Camera preview callback that feeds each preview frame to the encoder queue through an
 * EncoderTask. The static mTask allows at most one task in flight: a frame that arrives while a
 * task is running is dropped, and a task still pending is cancelled and replaced.
 */
package com.lanveria.videodemo.utils;

import android.hardware.Camera;

public class EncoderVideoData implements Camera.PreviewCallback
{

	public static EncoderTask mTask;
	
	public EncoderVideoData(int iW, int iH, int iType, int iTag) 
	{
		mFrameType = iType;
		mFrameValue = iTag;
		// delta in milliseconds, e.g. iTag 15 gives 66; an iTag of 0 throws ArithmeticException.
		delta = 1000 / mFrameValue;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		if (mTask != null) 
		{
			// A FINISHED task matches no case, so it is replaced just as when mTask is null.
			switch (mTask.getStatus()) 
			{
				case RUNNING:
				{
					return;
				}
				case PENDING:
				{
					mTask.cancel(false);
				}
				break;
			}
		}
		mTask = new EncoderTask(data, delta);
		mTask.execute((Void)null);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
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
    
	int iCount = 0;
	long encoder = 0;
	int result = 0;
	byte[] h264Buff = null;
	private int mFrameValue = 0;
	private int mFrameType = 0;
	int delta = 0;
	byte[] dataExt = null;
	
	int iW = 0;
	int iH = 0;
}
