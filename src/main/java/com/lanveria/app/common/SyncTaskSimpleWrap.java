/*
 * Runs an OnThreadTask's onThreadRun in the background, and can first show a progress dialog with
 * the task's tips text. Afterwards it dismisses the dialog and calls onAfterUIRun on the UI
 * thread. When abort is enabled and the user cancels the dialog, backPressed is set and
 * onUIBackPressed runs, and onAfterUIRun is skipped when the work finishes.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.os.AsyncTask;

/** 异步任务 */
public final class SyncTaskSimpleWrap extends AsyncTask<Void, Void, Void> {
	private OnThreadTask thread;
	private Activity act;
	private boolean enableAbort;

	public SyncTaskSimpleWrap(Activity act, OnThreadTask thread, boolean enableAbort) {
		this.act = act;
		this.thread = thread;
		this.enableAbort = enableAbort;
	}

	@Override
	protected void onPreExecute() {
		if (this.thread.tips != null && this.thread.tips.length() > 0
				&& act != null && !act.isFinishing()) {
			thread.progressDialog = LanveriaProgressDialog.show(act,thread.tips);
			// Without abort no cancel listener is attached.
			if(!enableAbort){
				return;
			}
			this.thread.progressDialog
				.setOnCancelListener(new LanveriaProgressDialog.onCancelListener() {
					@Override
					public void onCancel() {						
						if(thread.progressDialog != null){
							thread.progressDialog.dismiss();
							thread.progressDialog = null;
						}
						thread.backPressed = true;
						thread.onUIBackPressed();
					}
				});
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Exceptions from onThreadRun are swallowed, so onPostExecute still runs.
		try {
			thread.onThreadRun();
		} catch (Exception e) {
			;
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		// A cancelled dialog was already dismissed, so only its reference is cleared.
		if (thread.backPressed) {
			thread.progressDialog = null;
		} else {
			if (this.thread.progressDialog != null && act != null
					&& !act.isFinishing()) {
				thread.progressDialog.dismiss();
				thread.progressDialog = null;
			}
			thread.onAfterUIRun();
		}
	}
}
