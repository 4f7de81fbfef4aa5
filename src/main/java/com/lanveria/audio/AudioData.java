package com.lanveria.audio;

/**
 * One audio frame in the iLBC record/send/play queues.
 */
public class AudioData {
	private int size;
	private byte[] realData;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getRealData() {
		return realData;
	}

	public void setRealData(byte[] realData) {
		this.realData = realData;
	}
}
