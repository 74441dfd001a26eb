// Stand-in for the daimajia Android swipe layout (not served by any registry): only the members this app calls.
package com.daimajia.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * FrameLayout whose last child (the surface) can be dragged sideways to uncover the view added
 * for that edge: dragging right uncovers the Left view, dragging left the Right view. On release
 * the surface settles open or closed. Only the horizontal edges can be dragged.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        /** The uncovered view moves in with the surface (without it, it lies still under the surface). */
        PullOut
    }

    /** The order matters: offsets are kept by ordinal. */
    public enum DragEdge {
        Left, Top, Right, Bottom
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<DragEdge, View>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    /** Per edge, in dp: how much of the edge's view stays covered when open. */
    private float[] mEdgeSwipesOffset = new float[4];
    private final ViewDragHelper dragHelper;
    private final int minFlingVelocity;
    private ShowMode showMode;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    /** Horizontal offset of the surface from its rest position. */
    private int surfaceOffset;

    public SwipeLayout(Context context) {
        super(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurface();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return 1;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int rest = getPaddingLeft();
                return Math.max(rest - dragDistance(DragEdge.Right), Math.min(rest + dragDistance(DragEdge.Left), left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                int old = surfaceOffset;
                surfaceOffset = left - getPaddingLeft();
                if (old == 0 && surfaceOffset != 0) {
                    for (SwipeListener listener : swipeListeners) {
                        listener.onStartOpen(SwipeLayout.this);
                    }
                }
                arrangeEdges();
                for (SwipeListener listener : swipeListeners) {
                    listener.onUpdate(SwipeLayout.this, surfaceOffset, 0);
                }
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                int distance = dragDistance(surfaceOffset > 0 ? DragEdge.Left : DragEdge.Right);
                // Positive when moving further open.
                float velocity = surfaceOffset > 0 ? xvel : -xvel;
                boolean open = surfaceOffset != 0 && (velocity > minFlingVelocity
                        || (velocity >= -minFlingVelocity && Math.abs(surfaceOffset) > distance / 2));
                if (!open && surfaceOffset != 0) {
                    for (SwipeListener listener : swipeListeners) {
                        listener.onStartClose(SwipeLayout.this);
                    }
                }
                int target = open ? Integer.signum(surfaceOffset) * distance : 0;
                dragHelper.settleCapturedViewAt(getPaddingLeft() + target, releasedChild.getTop());
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state != ViewDragHelper.STATE_IDLE) {
                    return;
                }
                for (SwipeListener listener : swipeListeners) {
                    if (surfaceOffset == 0) {
                        listener.onClose(SwipeLayout.this);
                    } else {
                        listener.onOpen(SwipeLayout.this);
                    }
                }
            }
        });
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    /** The views to uncover, by edge; callers may change it directly. */
    public Map<DragEdge, View> getDragEdgeMap() {
        return dragEdges;
    }

    /** The view must also be added as a child, below the surface. */
    public void addDrag(DragEdge dragEdge, View child) {
        dragEdges.put(dragEdge, child);
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    /** Whether the Left edge's view can be uncovered. */
    public void setLeftSwipeEnabled(boolean leftSwipeEnabled) {
        this.leftSwipeEnabled = leftSwipeEnabled;
    }

    /** Whether the Right edge's view can be uncovered. */
    public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
        this.rightSwipeEnabled = rightSwipeEnabled;
    }

    private View getSurface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** How far the surface can move to uncover the edge's view: its width less the edge offset. */
    private int dragDistance(DragEdge edge) {
        View view = dragEdges.get(edge);
        boolean enabled = edge == DragEdge.Left ? leftSwipeEnabled : rightSwipeEnabled;
        if (view == null || !enabled) {
            return 0;
        }
        float offset = mEdgeSwipesOffset[edge.ordinal()] * getResources().getDisplayMetrics().density;
        return Math.max(0, Math.round(view.getMeasuredWidth() - offset));
    }

    /** Shows only the view being uncovered and, in PullOut mode, sets it against the surface. */
    private void arrangeEdges() {
        View surface = getSurface();
        View left = dragEdges.get(DragEdge.Left);
        View right = dragEdges.get(DragEdge.Right);
        if (left != null) {
            arrangeEdge(left, surfaceOffset > 0, surface.getLeft() - left.getRight());
        }
        if (right != null) {
            arrangeEdge(right, surfaceOffset < 0, surface.getRight() - right.getLeft());
        }
    }

    private void arrangeEdge(View view, boolean shown, int pullOutDx) {
        view.setVisibility(shown ? VISIBLE : INVISIBLE);
        if (showMode == ShowMode.PullOut) {
            view.offsetLeftAndRight(pullOutDx);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout puts every child back at rest; the surface keeps its drag.
        View surface = getSurface();
        if (surface != null) {
            surface.offsetLeftAndRight(surfaceOffset);
            arrangeEdges();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }
}
