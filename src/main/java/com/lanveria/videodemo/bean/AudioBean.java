package com.lanveria.videodemo.bean;

/**
 * One received voice packet: its encoded bytes, send time and speaker.
 */
public class AudioBean {
	public byte[] m_buffer;
	public long timestamp;
	public int speaking_uid;
}
