/*
 * A Gallery that, after every scroll, layout and scroll change, gives each visible child a value
 * based on how far its center is from the center of the padded content area. The value is 1 at the
 * center and falls linearly with distance, measured in units of the center's own x coordinate. The
 * value goes to an optional TransformationListener, which decides how to apply it.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

@SuppressWarnings("UnusedDeclaration")
public class KLGallery extends Gallery {

    private TransformationListener transformationListener;

    public KLGallery(Context context) {
        super(context);
    }

    public KLGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KLGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TransformationListener getTransformationListener() {
        return transformationListener;
    }

    public void setTransformationListener(TransformationListener transformationListener) {
        this.transformationListener = transformationListener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        super.onScroll(e1, e2, distanceX, distanceY);
        updateSizes();
        // Returns true whatever the superclass returned, so the scroll is always treated as
        // consumed.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateSizes();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateSizes();
    }

    private void updateSizes() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int centerOfView = getCenterOfView(child);
            // Child centers left of 0 are clamped, so on the left the value bottoms out at 0; on
            // the right it can go negative.
            if (centerOfView < 0) {
                centerOfView = 0;
            }
            int centerOfGallery = getCenterOfGallery();
            int offset = Math.abs(centerOfGallery - centerOfView);
            // Width 400 with no padding gives a center of 200: a child centered at 300 gets 0.5,
            // and one at 500 gets -0.5. With zero width the divisor is 0 and the float result is
            // NaN or infinite.
            float distance = (float) offset / (float) getCenterOfGallery();
            float opacity = 1 - distance;
            if (transformationListener != null) {
                transformationListener.applyTransformation(child, opacity);
            }
        }
    }

    private int getCenterOfGallery() {
        // Width 400, left padding 20, right padding 40: (400 - 20 - 40) / 2 + 20 = 190.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    public interface TransformationListener {
        /**
         * opacity is computed in updateSizes.
         */
        void applyTransformation(View child, float opacity);
    }
}
