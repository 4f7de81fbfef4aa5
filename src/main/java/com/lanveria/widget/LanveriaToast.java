package com.lanveria.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** One toast at a time: a new text replaces the one still showing. Callable from any thread. */
public class LanveriaToast {
	private static LanveriaToast instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Toast toast;

	public static synchronized LanveriaToast getInstance() {
		if (instance == null) {
			instance = new LanveriaToast();
		}
		return instance;
	}

	public void show(final Context context, final String text, final int duration) {
		if (context == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context.getApplicationContext(), text, duration);
				toast.show();
			}
		});
	}
}
