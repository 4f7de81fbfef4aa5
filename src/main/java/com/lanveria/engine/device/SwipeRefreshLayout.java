/*
 * Lays out three kinds of child: a head view whose bottom edge sits at a top offset, the content
 * view from that offset down, and a progress bar pinned at the top. Interception starts a drag
 * once the finger moves down past touch slop. onTouchEvent then turns half the drag distance into
 * the offset and reports state changes to the OnPullListener. On release it either enters
 * refreshing, holding the offset at the head's height, or snaps back to zero.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Pull to refresh around one content view: pulling down shows the head view above it; let go past
 * the head's height, it refreshes until setRefreshing(false). Disabled, it passes every touch on.
 */
public class SwipeRefreshLayout extends ViewGroup {
	private View head = null;
	private final ProgressBar progress;
	private boolean showProgress = true;
	private OnPullListener listener = null;
	private final int touchSlop;
	private float downY;
	private boolean dragging = false;
	private boolean refreshing = false;
	private boolean canRefresh = false;
	/**
	 * Pixels the content is pushed down, which is also where the head's bottom edge sits;
	 * setOffset never lets it go below zero.
	 */
	private int offset = 0;

	public SwipeRefreshLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		progress.setVisibility(GONE);
		addView(progress);
	}

	/** No colour bar while refreshing; the head view alone shows it. */
	public void hideColorProgressBar() {
		showProgress = false;
		progress.setVisibility(GONE);
	}

	public void setHeadView(View view) {
		if (head != null) {
			removeView(head);
		}
		head = view;
		addView(view);
	}

	public void setOnPullListener(OnPullListener l) {
		listener = l;
	}

	public void setRefreshing(boolean refresh) {
		refreshing = refresh;
		progress.setVisibility(refresh && showProgress ? VISIBLE : GONE);
		if (refresh) {
			// Holding the offset at the head's measured height keeps the whole head in view while
			// refreshing; with no head, nothing moves.
			setOffset(head == null ? 0 : head.getMeasuredHeight());
			if (listener != null) {
				listener.onRefreshing(head);
			}
		} else {
			setOffset(0);
		}
	}

	/**
	 * Picks the first child that is neither head nor progress, so a second extra child is measured
	 * but never laid out.
	 */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != head && child != progress) {
				return child;
			}
		}
		return null;
	}

	private void setOffset(int y) {
		offset = Math.max(0, y);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == content()) {
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				// Head and progress may take up to the full height, so the head's measured height
				// is its own natural one, and the refresh threshold relies on it.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		View content = content();
		if (head != null) {
			// At offset 0 the head lies wholly above the view; for example, a 120 px head spans
			// -120 to 0.
			head.layout(0, offset - head.getMeasuredHeight(), width, offset);
		}
		if (content != null) {
			content.layout(0, offset, width, offset + content.getMeasuredHeight());
		}
		progress.layout(0, 0, width, progress.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A layout that is disabled, refreshing or without a head never intercepts, so its
		// children receive every touch.
		if (!isEnabled() || refreshing || head == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move beyond the slop starts a drag; upward or short moves stay
				// with the content.
				if (ev.getY() - downY > touchSlop) {
					dragging = true;
					canRefresh = false;
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an intercepted drag, touches go to the plain ViewGroup handling.
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int headHeight = head.getMeasuredHeight();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// half the finger's way, so the pull feels heavy
				setOffset((int) ((ev.getY() - downY) / 2));
				// Example: with a 120 px head, a finger 250 px below downY gives an offset of 125,
				// so a refresh becomes possible.
				boolean can = offset >= headHeight;
				if (listener != null) {
					// onCanRefreshing fires once, when the threshold is crossed; onPulling fires
					// on every move below it.
					if (can && !canRefresh) {
						listener.onCanRefreshing(head);
					} else if (!can) {
						listener.onPulling(head);
					}
				}
				canRefresh = can;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// A cancel never refreshes, even past the threshold; it snaps back like a short
				// pull.
				if (canRefresh && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setRefreshing(true);
				} else {
					setOffset(0);
				}
				canRefresh = false;
				return true;
		}
		return true;
	}
}
