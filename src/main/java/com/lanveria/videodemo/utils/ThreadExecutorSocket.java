package com.lanveria.videodemo.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single thread that connects the room socket. After shutdown the next getInstance builds a
 * new one, so a later connect still runs.
 */
public class ThreadExecutorSocket {
	private static ThreadExecutorSocket mInstance;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized ThreadExecutorSocket getInstance() {
		if (mInstance == null || mInstance.mExecutor.isShutdown()) {
			mInstance = new ThreadExecutorSocket();
		}
		return mInstance;
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}

	public void shutdown() {
		mExecutor.shutdown();
	}
}
