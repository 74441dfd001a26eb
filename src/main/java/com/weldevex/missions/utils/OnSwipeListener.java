/*
 * Turns touch events on a view into four directional swipe callbacks. onTouch hands each event to
 * a GestureDetector, and its fling handler compares how far the finger moved on each axis. The
 * larger movement picks horizontal or vertical. The swipe counts only if that movement and the
 * velocity on the same axis both exceed 100. Subclasses supply the four callbacks.
 */
package com.weldevex.missions.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports flings as swipes in one of four directions.
 */
public abstract class OnSwipeListener implements View.OnTouchListener {
	/**
	 * Minimum movement in pixels along the dominant axis, measured from the first to the last
	 * event of the fling.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	/**
	 * Minimum fling velocity, in pixels per second as GestureDetector reports it.
	 */
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Without this the detector sees no fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Example: a fling from (10, 50) to (200, 70) gives dx 190 and dy 20. That is
				// horizontal, and if velocityX exceeds 100 it calls onSwipeRight.
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// A tie, where |dx| equals |dy|, goes to the vertical branch.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (dx > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						return true;
					}
				} else if (Math.abs(dy) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (dy > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
					return true;
				}
				// A fling below either threshold is reported as not consumed, and no callback
				// runs.
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Because onDown returns true, the detector consumes the down event, so the view keeps
		// receiving the rest of the gesture.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Called for dx > 0. onSwipeBottom is called for dy > 0, since screen y grows downward.
	 */
	public abstract void onSwipeRight();

	public abstract void onSwipeLeft();

	public abstract void onSwipeTop();

	public abstract void onSwipeBottom();
}
