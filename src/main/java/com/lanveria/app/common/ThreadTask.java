package com.lanveria.app.common;

import android.app.Activity;

/** Starts an OnThreadTask as an AsyncTask, with an optional progress dialog. */
public final class ThreadTask {
	private ThreadTask() {
	}

	/**
	 * @param tips        text of the progress dialog, or "" for none
	 * @param enableAbort whether Back on the dialog cancels the task
	 */
	public static void start(Activity act, String tips, boolean enableAbort, OnThreadTask task) {
		task.tips = tips;
		new SyncTaskSimpleWrap(act, task, enableAbort).execute();
	}
}
