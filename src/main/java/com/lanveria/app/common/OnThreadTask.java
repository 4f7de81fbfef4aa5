package com.lanveria.app.common;

/**
 * A job for ThreadTask: onThreadRun on a worker thread, then onAfterUIRun on the UI thread, or
 * onUIBackPressed when the user cancels the progress dialog with Back.
 */
public abstract class OnThreadTask {
	/** Text of the progress dialog; none is shown when empty. */
	public String tips;
	public LanveriaProgressDialog progressDialog;
	public boolean backPressed = false;

	public abstract void onThreadRun();

	public abstract void onAfterUIRun();

	public abstract void onUIBackPressed();
}
