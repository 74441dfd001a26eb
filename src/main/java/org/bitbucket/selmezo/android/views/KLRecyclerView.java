/*
 * Extends RecyclerView so that one full-height placeholder row can stand in for the caller's
 * adapter. The placeholder is either a loading view or an empty view. The class also supplies a
 * list divider and a row holder that can be swiped to reveal background views. setAdapter keeps
 * the caller's adapter in originalAdapter and registers an observer on it. That observer, the view
 * setters and showLoading/hideLoading all go through refreshViewsVisibility, which attaches either
 * an InternalAdapter or the original adapter to the base class, while getAdapter keeps returning
 * the caller's adapter. updateSizes stretches the placeholder views to the list's height whenever
 * a holder is created or bound and when the list is resized.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.bitbucket.selmezo.android.utils.KLLogger;
import org.bitbucket.selmezo.android.utils.KLRippleUtils;
import org.bitbucket.selmezo.android.utils.KLViewUtils;

public class KLRecyclerView extends RecyclerView {
    static KLLogger logger = new KLLogger(KLRecyclerView.class);

    /**
     * The adapter the caller set, which differs from the one attached to the base class while a
     * placeholder shows; the observer stays registered on it so its changes still reach
     * refreshViewsVisibility.
     */
    private RecyclerView.Adapter originalAdapter;

    private View emptyView;

    private View loadingView;

    /**
     * Set by showLoading and cleared by hideLoading; the loading row appears only when this is
     * true and loadingView is non-null.
     */
    private boolean shouldShowLoadingView = false;

    private DividerItemDecoration divider;

    private ItemTouchHelper itemTouchHelper;

    public KLRecyclerView(Context context) {
        super(context);
        init();
    }

    public KLRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KLRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Re-evaluates the placeholder after a full data change, an insertion or a removal, since each
     * can change whether the adapter is empty.
     */
    private RecyclerView.AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshViewsVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshViewsVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshViewsVisibility();
        }
    };

    /**
     * The layout manager is set before any divider exists, so the overridden setLayoutManager's
     * updateDivider call returns early, and setDividerVisible then reads the orientation from it.
     * A default loading view is created but stays hidden until showLoading, and no empty view
     * exists until setEmptyView.
     */
    private void init() {
        setLayoutManager(new KLLinearLayoutManager(getContext()));
        setDividerVisible(true);
        loadingView = new KLLoadingView(getContext());
        refreshViewsVisibility();
    }

    public void setDividerVisible(boolean visible) {
        // Removing the current divider first keeps repeated calls with true from stacking several
        // decorations.
        removeItemDecoration(divider);
        if (visible) {
            divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST);
            addItemDecoration(divider);
            updateDivider();
        }
    }

    /**
     * Keeps the divider's orientation in step with a LinearLayoutManager; with any other layout
     * manager the divider keeps its previous orientation.
     */
    private void updateDivider() {
        if (divider == null)
            return;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            divider.setOrientation(lm.getOrientation());
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        updateDivider();
    }

    /**
     * The base class's adapter is never set here directly; refreshViewsVisibility chooses between
     * the caller's adapter and the placeholder. Example: passing null with no loading shown leaves
     * originalAdapter null and shouldShowEmptyView false, so any attached base adapter is cleared.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (originalAdapter != null) {
            // Unregistering from the previous adapter stops its later changes from switching this
            // list.
            originalAdapter.unregisterAdapterDataObserver(observer);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        originalAdapter = adapter;

        refreshViewsVisibility();
    }

    /**
     * Returns the caller's adapter even while InternalAdapter is attached, so shouldShowEmptyView
     * and outside code count the real items.
     */
    @Override
    public RecyclerView.Adapter getAdapter() {
        return originalAdapter;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public void setLoadingView(View loadingView) {
        // Replaces the default KLLoadingView; passing null keeps the loading row from ever
        // showing.
        this.loadingView = loadingView;
        refreshViewsVisibility();
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        refreshViewsVisibility();
    }

    public void showLoading() {
        shouldShowLoadingView = true;
        refreshViewsVisibility();
    }

    public void hideLoading() {
        shouldShowLoadingView = false;
        refreshViewsVisibility();
    }

    private boolean shouldShowLoadingView() {
        return shouldShowLoadingView && loadingView != null;
    }

    /**
     * Needs an empty view, a caller adapter and zero items from that adapter; a null adapter shows
     * no empty view.
     */
    private boolean shouldShowEmptyView() {
        return emptyView != null && getAdapter() != null && getAdapter().getItemCount() == 0;
    }

    /**
     * Attaches a fresh InternalAdapter whenever a placeholder is due, replacing any earlier one so
     * that a switch between empty and loading rebuilds the row. Otherwise it restores the caller's
     * adapter only if a different one is attached, which avoids resetting the list on every data
     * change.
     */
    private void refreshViewsVisibility() {
        if (shouldShowEmptyView() || shouldShowLoadingView()) {
            super.setAdapter(new InternalAdapter());
        } else if (super.getAdapter() != originalAdapter) {
            super.setAdapter(originalAdapter);
        }
    }

    /**
     * Holder for the single empty row; its item view is the shared emptyView, resized to the list
     * height on creation.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder() {
            super(emptyView);
            updateSizes();
        }
    }

    /**
     * Same as EmptyViewHolder, but built on loadingView.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder() {
            super(loadingView);
            updateSizes();
        }
    }

    private class KLLinearLayoutManager extends LinearLayoutManager {

        public KLLinearLayoutManager(Context context) {
            super(context);
        }

        public KLLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public KLLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Turns off predictive item animations, so no pre-layout pass is run for appearing and
         * disappearing items.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Row holder whose item view is either the foreground view itself or, when a left or right
     * background view is given, a SwipeLayout holding the backgrounds under the foreground. The
     * holder registers itself as that layout's swipe listener; its callbacks are empty here and
     * can be overridden.
     */
    public static class KLViewHolder extends RecyclerView.ViewHolder implements SwipeLayout.SwipeListener {

        private View foregroundView;
        private View backgroundViewFromLeft;
        private View backgroundViewFromRight;

        private SwipeLayout swipeLayoutRoot;

        /**
         * Marks a root built by createRootView so the constructor can tell it apart from a plain
         * foreground view.
         */
        private static final String SWIPE_LAYOUT_TAG = "ROOT_SWIPE_LAYOUT";

        private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

        public KLViewHolder(View view, ViewGroup parent) {
            this(view, null, null, parent);
        }

        public KLViewHolder(int layoutForeground, ViewGroup parent) {
            this(layoutForeground, 0, 0, parent);
        }

        /**
         * A layout id of 0 inflates nothing, leaving that side without a background and without
         * swiping.
         */
        public KLViewHolder(int layoutForeground, int layoutBackgroundFromLeft, int layoutBackgroundFromRight, ViewGroup parent) {
            this(inflate(layoutForeground, parent), inflate(layoutBackgroundFromLeft, parent), inflate(layoutBackgroundFromRight, parent), parent);
        }

        public KLViewHolder(View foregroundView, View backgroundViewFromLeft, View backgroundViewFromRight, ViewGroup parent) {
            // The root is chosen before any field is set, because the super constructor needs the
            // item view.
            super(createRootView(foregroundView, backgroundViewFromLeft, backgroundViewFromRight, parent));

            this.foregroundView = foregroundView;
            this.backgroundViewFromLeft = backgroundViewFromLeft;
            this.backgroundViewFromRight = backgroundViewFromRight;

            // set ripple
            KLRippleUtils.setRippleBackground(foregroundView, foregroundView.getBackground());

            // item fills the width and wraps its content
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);

            // The tag is present only when createRootView built a SwipeLayout; otherwise
            // swipeLayoutRoot stays null and setSwipeOffsets does nothing.
            if (SWIPE_LAYOUT_TAG.equals(itemView.getTag())) {
                swipeLayoutRoot = (SwipeLayout) itemView;
                swipeLayoutRoot.setShowMode(SwipeLayout.ShowMode.PullOut);
                // Drops any drag edges the layout already had, so only the sides added below can
                // be dragged.
                swipeLayoutRoot.getDragEdgeMap().clear();
                if (backgroundViewFromLeft != null) {
                    FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    swipeLayoutRoot.addView(backgroundViewFromLeft, backgroundLayoutParams);
                    swipeLayoutRoot.addDrag(SwipeLayout.DragEdge.Left, backgroundViewFromLeft);
                }
                if (backgroundViewFromRight != null) {
                    FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    swipeLayoutRoot.addDrag(SwipeLayout.DragEdge.Right, backgroundViewFromRight);
                    swipeLayoutRoot.addView(backgroundViewFromRight, backgroundLayoutParams);
                }
                FrameLayout.LayoutParams foregroundLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The foreground is added after the backgrounds, and as the last FrameLayout child
                // it is drawn over them.
                swipeLayoutRoot.addView(foregroundView, foregroundLayoutParams);
                swipeLayoutRoot.addSwipeListener(this);
            }
        }

        /**
         * Sets how far the left and right background views can be swiped open;
         * zero disables swiping on that side.
         */
        public void setSwipeOffsets(final float left, final float right) {
            // A side with no background view is left untouched, whatever offset is passed.
            if (swipeLayoutRoot != null) {
                if (getBackgroundViewFromLeft() != null) {
                    if (left == 0) {
                        swipeLayoutRoot.setLeftSwipeEnabled(false);
                    } else {
                        swipeLayoutRoot.setLeftSwipeEnabled(true);
                        // Deferred through KLViewUtils.waitForViewMeasure, since getMeasuredWidth
                        // reads zero before the background view is measured.
                        KLViewUtils.waitForViewMeasure(getBackgroundViewFromLeft(), new Runnable() {
                            @Override
                            public void run() {
                                // The stored offset is the part of the background left hidden. A
                                // 300 px wide view with left 120 gives 180, and a left wider than
                                // the view is clamped to 0.
                                float px = getBackgroundViewFromLeft().getMeasuredWidth() - left;
                                if (px < 0)
                                    px = 0;
                                // Index 0 carries the left edge here, and index 2 carries the
                                // right edge below.
                                setSwipeOffset(0, KLViewUtils.pxToDp(swipeLayoutRoot.getContext(), px));
                            }
                        });
                    }
                }
                if (getBackgroundViewFromRight() != null) {
                    if (right == 0) {
                        swipeLayoutRoot.setRightSwipeEnabled(false);
                    } else {
                        swipeLayoutRoot.setRightSwipeEnabled(true);
                        KLViewUtils.waitForViewMeasure(getBackgroundViewFromRight(), new Runnable() {
                            @Override
                            public void run() {
                                float px = getBackgroundViewFromRight().getMeasuredWidth() - right;
                                if (px < 0)
                                    px = 0;
                                setSwipeOffset(2, KLViewUtils.pxToDp(swipeLayoutRoot.getContext(), px));
                            }
                        });
                    }
                }
            }
        }

        public SwipeLayout getSwipeLayoutRoot() {
            return swipeLayoutRoot;
        }

        /**
         * Writes into SwipeLayout's private mEdgeSwipesOffset array by reflection, then requests a
         * layout so it is redone with the new value. Any failure, such as a missing field, is
         * logged and the offset stays unchanged.
         */
        private void setSwipeOffset(int index, float offset) {
            try {
                Field f = swipeLayoutRoot.getClass().getDeclaredField("mEdgeSwipesOffset");
                f.setAccessible(true);
                float[] array = (float[]) f.get(swipeLayoutRoot);
                array[index] = offset;
                f.set(swipeLayoutRoot,array);
                swipeLayoutRoot.requestLayout();
            } catch (Exception e) {
                logger.error("Error in setSwipeOffsets()", e);
            }
        }

        /**
         * Returns the current counter value and advances it atomically; the loop retries when
         * another thread moved the counter between get and compareAndSet. Example: at 0x00FFFFFF
         * it returns 0x00FFFFFF and stores 1.
         */
        public static int generateViewId() {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }

        /**
         * Layout ids of 0 or below yield null, which callers treat as no view; inflating against
         * parent without attaching lets parent supply the layout params.
         */
        private static View inflate(int layout, ViewGroup parent) {
            View v = null;
            if (layout > 0)
                v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return v;
        }

        /**
         * Any background view makes the root a new, tagged SwipeLayout; with none, the foreground
         * view itself becomes the item view.
         */
        private static View createRootView(View foregroundView, View backgroundViewFromLeft, View backgroundViewFromRight, ViewGroup parent) {
            if (backgroundViewFromLeft != null || backgroundViewFromRight != null) {
                View v = new SwipeLayout(parent.getContext());
                v.setTag(SWIPE_LAYOUT_TAG);
                return v;
            } else {
                return foregroundView;
            }
        }

        public View getForegroundView() {
            return foregroundView;
        }

        public View getView() {
            return itemView;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }

        public View getBackgroundViewFromLeft() {
            return backgroundViewFromLeft;
        }

        public View getBackgroundViewFromRight() {
            return backgroundViewFromRight;
        }
    }

    /**
     * Placeholder adapter with at most one row; which holder it builds is decided when the row is
     * created, and loading takes precedence over empty.
     */
    private class InternalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Example: an empty caller adapter with an empty view set and showLoading called gives
            // one row, built as the loading holder.
            if (shouldShowLoadingView())
                return new LoadingViewHolder();
            return new EmptyViewHolder();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Re-reads the list height on each bind, since the list may have been laid out after
            // the holder was created.
            updateSizes();
        }

        @Override
        public int getItemCount() {
            // Evaluated live, so the count follows the current flags and views even before
            // refreshViewsVisibility swaps adapters.
            return (shouldShowEmptyView() || shouldShowLoadingView()) ? 1 : 0;
        }

    }

    /**
     * Gives the empty and loading views full width and the list's current height so a placeholder
     * row fills the list. Existing layout params must be RecyclerView.LayoutParams for the cast to
     * succeed, and a view without params gets new ones.
     */
    private void updateSizes() {
        if(emptyView != null) {
            LayoutParams lp = (LayoutParams) emptyView.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getHeight());
            } else {
                lp.height = getHeight();
            }
            emptyView.setLayoutParams(lp);
        }
        if(loadingView != null) {
            LayoutParams lp = (LayoutParams) loadingView.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getHeight());
            } else {
                lp.height = getHeight();
            }
            loadingView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps placeholder heights in step when the list itself is resized.
        updateSizes();
    }

    /**
     * Has no effect; swiping is switched per side through KLViewHolder.setSwipeOffsets.
     */
    @Deprecated
    public void setSwipeEnabled(boolean enabled) {
    }

    /**
     * Draws the theme's android:listDivider drawable after each child, below it for vertical lists
     * and to its right for horizontal ones, and reserves matching space through getItemOffsets.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private static final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;

        public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

        private Drawable mDivider;

        private int mOrientation;

        public DividerItemDecoration(Context context, int orientation) {
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            mDivider = a.getDrawable(0);
            a.recycle();
            setOrientation(orientation);
        }

        public void setOrientation(int orientation) {
            // Only LinearLayoutManager's HORIZONTAL and VERTICAL values are accepted.
            if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
                throw new IllegalArgumentException("invalid orientation");
            }
            mOrientation = orientation;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            if (mOrientation == VERTICAL_LIST) {
                drawVertical(c, parent);
            } else {
                drawHorizontal(c, parent);
            }
        }

        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // Each divider spans the parent's width inside its padding and starts below the
                // child's bottom margin. A child ending at 100 with bottom margin 4 and a 2 px
                // divider gets bounds from 104 to 106.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        public void drawHorizontal(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // Mirrors drawVertical across the parent's height, placed after the child's right
                // margin.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + mDivider.getIntrinsicWidth();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

        /**
         * Every item, including the last, gets space for one divider on its bottom edge in
         * vertical mode or its right edge in horizontal mode; this overwrites the base class's
         * offsets.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (mOrientation == VERTICAL_LIST) {
                outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
            }
        }
    }

}
