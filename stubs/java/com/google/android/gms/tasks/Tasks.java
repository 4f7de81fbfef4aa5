package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Tasks: finished tasks for the other stand-ins to hand out.
 */
public final class Tasks {
	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<>(null, e);
	}
}
