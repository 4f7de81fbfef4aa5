package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Stand-in for Play services' Task: the result or failure of an asynchronous call. The stand-ins
 * create tasks that are already finished (Tasks.forResult, Tasks.forException); as in the real one,
 * a listener added without an executor is called on the main thread, after addOnCompleteListener
 * returns.
 */
public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;

	Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public TResult getResult() {
		if (mException != null) {
			throw new RuntimeException(mException);
		}
		return mResult;
	}

	public Exception getException() {
		return mException;
	}

	@NonNull
	public Task<TResult> addOnCompleteListener(@NonNull final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
