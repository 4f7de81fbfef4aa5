/*
 * A lazily created instance shared across the process owns one VedioFrameBean, so every caller of
 * getVedioFrame gets the same frame object to fill.
 */
package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioFrameBean;

/**
 * Holds the frame being put together from video packets.
 */
public class RecvVedioManager {
	private static RecvVedioManager mInstance;
	private final VedioFrameBean mVedioFrame = new VedioFrameBean();

	public static synchronized RecvVedioManager getInstance() {
		if (mInstance == null) {
			mInstance = new RecvVedioManager();
		}
		return mInstance;
	}

	public VedioFrameBean getVedioFrame() {
		return mVedioFrame;
	}
}
