// Stand-in for the fortysevendeg Android swipe list view (not served by any registry): only the members this app calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView whose rows slide their front view left to uncover the back view beneath it. A row
 * holds both views under the ids given to the constructor. A row is open while its front view
 * is moved; a row leaving the screen or rebound after a data change comes back closed.
 */
public class SwipeListView extends ListView {
    private static final int SWIPE_MODE_DEFAULT = -1;
    private static final int SWIPE_MODE_LEFT = 3;
    private static final long ANIMATION_TIME = 200;

    private final int backViewId;
    private final int frontViewId;
    private final int touchSlop;
    private int swipeMode = SWIPE_MODE_LEFT;
    private float offsetLeft;
    private SwipeListViewListener swipeListViewListener;
    private final OnTouchListener touchListener = new SwipeTouchListener();

    public SwipeListView(Context context, int swipeBackView, int swipeFrontView) {
        super(context);
        backViewId = swipeBackView;
        frontViewId = swipeFrontView;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(touchListener);
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                View front = view.findViewById(frontViewId);
                if (front != null) {
                    front.animate().cancel();
                    front.setTranslationX(0);
                }
            }
        });
    }

    /** Mode for rows whose listener answers -1: 0 no swiping, 3 swipe left. */
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /** Width in pixels of the front view left in sight when a row is open. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /** The listener that does the swiping; subclasses that set their own may pass events on to it. */
    public OnTouchListener getTouchListener() {
        return touchListener;
    }

    /** Positions of the visible rows that are open. */
    public List<Integer> getOpenedPositions() {
        List<Integer> opened = new ArrayList<Integer>();
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(frontViewId);
            if (front != null && front.getTranslationX() != 0) {
                opened.add(getFirstVisiblePosition() + i);
            }
        }
        return opened;
    }

    /** Slides the row at position closed, if it is on screen. */
    public void closeAnimate(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View front = row == null ? null : row.findViewById(frontViewId);
        if (front != null) {
            front.animate().translationX(0).setDuration(ANIMATION_TIME);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Rows take the touches first; the list takes them over once a row is swiped.
        return touchListener.onTouch(this, ev) || super.onInterceptTouchEvent(ev);
    }

    private int getSwipeMode(int position) {
        int mode = swipeListViewListener == null ? SWIPE_MODE_DEFAULT : swipeListViewListener.onChangeSwipeMode(position);
        return mode == SWIPE_MODE_DEFAULT ? swipeMode : mode;
    }

    private class SwipeTouchListener implements OnTouchListener {
        private float downX, downY, startTranslation;
        private View front;
        private boolean swiping;

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    swiping = false;
                    front = null;
                    int position = pointToPosition((int) downX, (int) downY);
                    View row = getChildAt(position - getFirstVisiblePosition());
                    if (position != INVALID_POSITION && row != null && row.findViewById(backViewId) != null
                            && getSwipeMode(position) == SWIPE_MODE_LEFT) {
                        front = row.findViewById(frontViewId);
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (front == null) {
                        return false;
                    }
                    float dx = ev.getX() - downX;
                    if (!swiping) {
                        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
                            return false;
                        }
                        swiping = true;
                        front.animate().cancel();
                        startTranslation = front.getTranslationX();
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // Ends the list's own press or scroll of this gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        SwipeListView.super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    front.setTranslationX(Math.max(-openDistance(), Math.min(0, startTranslation + dx)));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!swiping) {
                        front = null;
                        return false;
                    }
                    // Past half way the row opens, otherwise it closes.
                    boolean open = -front.getTranslationX() > openDistance() / 2;
                    front.animate().translationX(open ? -openDistance() : 0).setDuration(ANIMATION_TIME);
                    swiping = false;
                    front = null;
                    return true;
            }
            return false;
        }

        private float openDistance() {
            return Math.max(0, front.getWidth() - offsetLeft);
        }
    }
}
