package androidx.core.view;

import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for androidx.core's ViewCompat: only setClipBounds, handed on to View.setClipBounds.
 */
public class ViewCompat {
	public static void setClipBounds(View view, Rect clipBounds) {
		view.setClipBounds(clipBounds);
	}
}
