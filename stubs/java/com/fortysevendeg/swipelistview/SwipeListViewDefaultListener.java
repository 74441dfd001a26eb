// Stand-in for the fortysevendeg Android swipe list view (not served by any registry): only the members this app calls.
package com.fortysevendeg.swipelistview;

/**
 * Listener to extend: every row keeps the list's own swipe mode unless overridden.
 */
public class SwipeListViewDefaultListener implements SwipeListViewListener {
    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }
}
