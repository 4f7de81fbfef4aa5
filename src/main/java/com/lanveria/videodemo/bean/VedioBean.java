package com.lanveria.videodemo.bean;

/**
 * One received video frame: send time, H.264 bytes, frame type and sender.
 */
public class VedioBean {
	public long timestamp;
	public byte[] message;
	public int vedioType;
	public int recording_uid;
}
