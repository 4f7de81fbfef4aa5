package com.lanveria.videodemo.listener;

/**
 * Receives the packets of one socket (without their length) and its failures.
 */
public interface TaskListener {
	void success(byte[] data);

	void failed(Exception exception, int key);

	void release(int key);
}
