/*
 * Lays each child out at the pager's full size in a row, child i starting at x = i × width, and
 * shows a screen by setting scrollX. onInterceptTouchEvent takes over a gesture once a move is
 * wider than the touch slop and more horizontal than vertical. onTouchEvent then scrolls with the
 * finger, kept between the first and last screens. On release it picks a target from the fling
 * velocity or the nearest position. snapToScreen clamps that target, sets currentScreen and starts
 * a Scroller animation, which computeScroll advances frame by frame.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.weldevex.missions.utils.MyUtils;

/**
 * Pager of full-size child screens side by side. A horizontal drag scrolls them; on release it
 * snaps to the nearest screen, or to the next/previous one after a fling.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		/**
		 * Called when a swipe or an animated setCurrentScreen moves to another screen.
		 */
		void onScreenSwitched(int screen);
	}

	/**
	 * Length of the snap animation in milliseconds.
	 */
	private static final int SNAP_DURATION = 300;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * Changes as soon as a snap starts, before the animation has finished.
	 */
	private int currentScreen;
	private float lastMotionX;
	private float lastMotionY;
	private boolean dragging;
	private int touchSlop;
	private int snapVelocity;
	private OnScreenSwitchListener onScreenSwitchListener;

	public HorizontalPager(Context context) {
		super(context);
		init();
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		scroller = new Scroller(getContext());
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Compared with velocities measured per 1000 ms, so the threshold is 300 dp per second,
		// converted to pixels.
		snapVelocity = MyUtils.dpToPx(getContext(), 300);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Without animation the pager jumps to the screen and the listener is not called.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		if (animate) {
			snapToScreen(screen);
		} else {
			scroller.forceFinished(true);
			currentScreen = screen;
			// Before layout the width is 0, so this scrolls to 0; onLayout then moves to the right
			// position once the width is known.
			scrollTo(screen * getWidth(), 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored: the pager and every child take exactly the given size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// With a width of 480, child 2 spans 960 to 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped while a snap is running so the animation is not cut short. Otherwise, after a
		// size change, the same screen stays in view.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = ev.getX();
				lastMotionY = ev.getY();
				// A touch during a snap animation is intercepted at once. onTouchEvent then gets
				// the DOWN and stops the animation.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - lastMotionX);
				// A move must be wider than the slop and wider than it is tall, so children keep
				// their vertical gestures. Resetting lastMotionX keeps the page from jumping by
				// the slop.
				if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - lastMotionY)) {
					dragging = true;
					lastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained on the first event and recycled on release, so each gesture gets its own
		// tracker.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				lastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag can also begin here when no child took the DOWN and the events come
				// straight to the pager.
				if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
					dragging = true;
					lastMotionX = x;
				}
				if (dragging) {
					int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
					// Moving the finger left lowers x and raises scrollX. With three 480 px
					// screens the result is kept between 0 and 960.
					int newX = getScrollX() + (int) (lastMotionX - x);
					scrollTo(Math.max(0, Math.min(newX, maxX)), 0);
					lastMotionX = x;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int screen;
				// A positive x velocity means the finger moved right, which brings in the previous
				// screen; a fast move the other way goes to the next one.
				if (velocity > snapVelocity) {
					screen = currentScreen - 1;
				} else if (velocity < -snapVelocity) {
					screen = currentScreen + 1;
				} else {
					// Rounds to the nearest screen. With a width of 480, scrollX 700 gives (700 +
					// 240) / 480 = 1, and 730 gives 2.
					screen = (getScrollX() + getWidth() / 2) / getWidth();
				}
				snapToScreen(screen);
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		// Keeps the target within the children. With no children at all, the upper bound of -1 is
		// raised back to 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// The listener fires only on a real change, when the animation starts rather than when it
		// ends.
		boolean switched = screen != currentScreen;
		currentScreen = screen;
		int dx = screen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
		if (switched && onScreenSwitchListener != null) {
			onScreenSwitchListener.onScreenSwitched(screen);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// postInvalidate asks for another frame, and the loop stops once computeScrollOffset
			// reports the scroll as finished.
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
