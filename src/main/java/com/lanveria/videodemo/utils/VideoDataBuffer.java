package com.lanveria.videodemo.utils;

/**
 * A packet of the room socket that is still incomplete: the bytes read so far (after the length),
 * its whole length, and whether one is pending (DataFin).
 */
public class VideoDataBuffer {
	private static VideoDataBuffer mInstance;
	private int mDataLength = 0;
	private byte[] mData = new byte[0];
	private boolean mDataFin = false;

	public static synchronized VideoDataBuffer getInstance() {
		if (mInstance == null) {
			mInstance = new VideoDataBuffer();
		}
		return mInstance;
	}

	public int getDataLength() {
		return mDataLength;
	}

	public void setDataLength(int length) {
		mDataLength = length;
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public boolean getDataFin() {
		return mDataFin;
	}

	public void setDataFin(boolean fin) {
		mDataFin = fin;
	}
}
