package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioBean;

import java.util.LinkedList;

/**
 * Frames waiting for one decoder, oldest first; filled by the UDP thread, drained by the decoder.
 */
public class VedioRingQueue {
	private final LinkedList<VedioBean> mQueue = new LinkedList<VedioBean>();

	public synchronized void push_back(VedioBean bean) {
		mQueue.addLast(bean);
	}

	/** Removes and returns the oldest frame, or null when empty. */
	public synchronized VedioBean get_first_data() {
		return mQueue.pollFirst();
	}

	public synchronized int getSize() {
		return mQueue.size();
	}

	public synchronized void clear() {
		mQueue.clear();
	}
}
