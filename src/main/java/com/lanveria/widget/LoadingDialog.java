/*
 * Shows a modal spinner with a message, and closes it through a main-thread Handler that runs
 * autoDismiss after displayTime. Each showDialog call reschedules the timer, so repeated calls
 * extend the showing. showDialogForever and dismiss cancel any pending timer, so an earlier timed
 * call cannot close a later untimed one.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanveria.enginethailandqp.main.R;

/** A spinner with a message that closes by itself after the display time, or stays. */
public class LoadingDialog extends Dialog {
	/**
	 * 10000 ms, so the one-argument constructor closes a timed dialog after 10 seconds.
	 */
	private static final long DEFAULT_DISPLAY_TIME = 10000;

	private final long displayTime;
	private final TextView textView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable autoDismiss = new Runnable() {
		@Override
		public void run() {
			// The check skips dismiss when Back has already closed the dialog.
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public LoadingDialog(Activity activity) {
		this(activity, DEFAULT_DISPLAY_TIME);
	}

	public LoadingDialog(Activity activity, long displayTime) {
		super(activity, R.style.lanveria_loading_dialog);
		this.displayTime = displayTime;
		View view = LayoutInflater.from(activity).inflate(R.layout.dfqp_loading_dialog, null);
		textView = (TextView) view.findViewById(R.id.text);
		setContentView(view);
		setCanceledOnTouchOutside(false);
	}

	/** Shows msg for the display time; Back closes it when cancelable. */
	public void showDialog(String msg, boolean cancelable) {
		show(msg, cancelable);
		handler.removeCallbacks(autoDismiss);
		handler.postDelayed(autoDismiss, displayTime);
	}

	/** Shows msg until dismissed. */
	public void showDialogForever(String msg) {
		handler.removeCallbacks(autoDismiss);
		show(msg, false);
	}

	/**
	 * Calls show() only when not yet showing, so a second call just updates the text and the
	 * cancel flag.
	 */
	private void show(String msg, boolean cancelable) {
		textView.setText(msg);
		setCancelable(cancelable);
		if (!isShowing()) {
			show();
		}
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(autoDismiss);
		super.dismiss();
	}
}
