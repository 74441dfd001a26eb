// Stand-in for the fortysevendeg Android swipe list view (not served by any registry): only the members this app calls.
package com.fortysevendeg.swipelistview;

/**
 * Callbacks of a {@link SwipeListView}.
 */
public interface SwipeListViewListener {
    /**
     * Swipe mode for one row: -1 keeps the list's mode, 0 forbids swiping, 3 swipes left.
     */
    int onChangeSwipeMode(int position);
}
