/*
 * Caps the frame rate below 60 by sleeping at the end of each drawn frame. onDrawFrame measures
 * the time since the previous frame ended, averages the last 30 measurements, and sleeps away
 * whatever remains of the per-frame budget. setFPS switches sleeping off at 60 or above, and
 * onSurfaceCreated must run before drawing starts so the average and timestamp begin fresh.
 */
package com.lanveria.entity.common;

import android.os.SystemClock;
import android.util.Log;

/**
 * 帧数控制器
 */
public class FPSController {
	private static int fps = 60;
	private static boolean sleep = true;
	private static Mean mean = new Mean(30);
	private static long lastTime = 0;
	/**
	 * Frame budget in nanoseconds: 60 fps gives 16,666,666.
	 */
	private static int tps = 1000 * 1000 * 1000 / fps;
	/**
	 * 设置帧数
	 */
	public static void setFPS(int _fps) {
		// Zero or negative rates fall back to 60, which also turns sleeping off.
		if (_fps <= 0) {
			_fps = 60;
		}
		if (_fps >= 60) {
			sleep = false;
		} else {
			sleep = true;
		}
		fps = _fps;
		tps = 1000 * 1000 * 1000 / fps;
		Log.v("gaojie","fps" + fps);
	}

	public static void onSurfaceCreated() {
		mean.clear();
		lastTime = System.nanoTime();
	}

	public static void onDrawFrame() {
		if (!sleep) {
			return;
		}
		// Measured from the end of the last sleep, so this is the frame's own work time, not
		// including the sleep.
		long time = System.nanoTime() - lastTime;
		mean.add((int) time);
		long elapsesTime = mean.get();
		if (elapsesTime > 0) {
			if (tps > elapsesTime) {
				// At 30 fps the budget is 33,333,333 ns; with a mean of 20,000,000 ns it sleeps 13
				// ms.
				SystemClock.sleep((tps - elapsesTime) / (1000 * 1000));
			}
		}
		lastTime = System.nanoTime();
	}

	
	/**
	 * 均值类
	 */
	private static class Mean {
		private int index = 0;
		private long[] data;
		private boolean full;
		private int count;
		public Mean(int c) {
			count = c;
			data = new long[count];
		}

		public void add(long value) {
			if (index == data.length) {
				index = 0;
			}
			data[index] = value;
			++index;
			if (index == data.length) {
				full = true;
			}
		}

		/**
		 * 当且仅当满了的时候，才可以取值
		 */
		public long get() {
			long result = 0;
			if (full) {
				int sum = 0;
				for (int i = 0; i < count; i++) {
					sum += data[i];
				}
				// Returns 0 until 30 samples exist, so no sleeping happens in the first 30 frames
				// after a clear.
				result = sum / count;
			}
			return result;
		}

		public void clear() {
			full = false;
			index = 0;
		}
	}

}
