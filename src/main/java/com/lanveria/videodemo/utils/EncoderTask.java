/*
 * Offers one preview frame to the shared encoder queue in the background. It then sleeps 50 ms if
 * the offer took less than iDelta ms. A full queue drops the frame silently.
 */
package com.lanveria.videodemo.utils;

import android.os.AsyncTask;

public class EncoderTask extends AsyncTask<Void, Void, Void>
{
	private byte[] mData;
	private int iDel;
	EncoderTask(byte[] data, int iDelta)
	{
		this.mData = data;
		iDel = iDelta;
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		long start = System.currentTimeMillis();
		EncoderData.mCameraData.offer(mData);
		start = System.currentTimeMillis() - start;
		
		if(iDel - start > 0)
			try {
				Thread.sleep(50);
			}catch (Exception e) {
				LogUtils.e("Encoder", "Thread sleep exception!");
			}
		return null;
	}
	
}
