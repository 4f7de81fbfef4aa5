package com.lanveria.engine.device;

import android.view.View;

/**
 * States of SwipeRefreshLayout's pull; v is the head view.
 */
public interface OnPullListener {
	/** pulled, not far enough to refresh yet */
	void onPulling(View v);

	/** pulled far enough: letting go refreshes */
	void onCanRefreshing(View v);

	/** let go far enough: refreshing until setRefreshing(false) */
	void onRefreshing(View v);
}
