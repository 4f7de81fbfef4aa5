package com.lanveria.engine.device;

import android.widget.Toast;

public class ToastImpl {

	/**
	 * duration is Toast.LENGTH_SHORT or LENGTH_LONG; a gravity of 0 keeps the default place.
	 */
	public static void showToast(final String message, final int duration, final int gravity) {
		Device.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(Device.getContext(), message, duration);
				if (gravity != 0) {
					toast.setGravity(gravity, 0, 0);
				}
				toast.show();
			}
		});
	}
}
