/*
 * Wraps a drawable or a solid color in a RippleDrawable. The ripple uses the theme's
 * colorControlHighlight, and its mask follows the drawable's rounded corners. Before Lollipop, or
 * if building the ripple throws, the original drawable is returned and the error is logged. The
 * View helpers install the result as the view's background.
 */
package org.bitbucket.selmezo.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;

import java.util.Arrays;

public class KLRippleUtils {
    static KLLogger logger = new KLLogger(KLRippleUtils.class);
    /**
     * Create ripple background for specified drawable
     * Low APIs will get origin drawable
     * @param context any context
     * @param drawable any not null drawable
     * @return ripple background
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable createRippleBackground(Context context, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return drawable;
        }
        try {
            Drawable current = drawable;
            // For a selector, only the corners of the state active at call time are used for the
            // mask.
            if (drawable instanceof StateListDrawable) { // corners are taken from the current state of a selector
                current = drawable.getCurrent();
            }
            float[] cornerRadii;
            if (current instanceof GradientDrawable) {
                cornerRadii = KLViewUtils.getDrawableCorners((GradientDrawable)current);
            } else {
                // A RoundRectShape takes eight radii (an x and a y for each corner), so all zeros
                // give a plain rectangle mask.
                cornerRadii = new float[8];
                Arrays.fill(cornerRadii, 0f);
            }
            RoundRectShape maskShape = new RoundRectShape(cornerRadii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(maskShape);
            // RippleDrawable uses only the mask's alpha to clip the ripple, so the opaque white
            // paint marks the full shape without showing as a color.
            shapeDrawable.getPaint().setColor(Color.WHITE);
            int rippleColor = KLViewUtils.getColorFromTheme(context, android.R.attr.colorControlHighlight);
            return new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, shapeDrawable);
        } catch (Exception e) {
            logger.error("Error create ripple background!", e);
            return drawable;
        }
    }

    public static Drawable createRippleBackground(Context context, int color) {
        // Wraps the color in a ColorDrawable, which is not a GradientDrawable, so the mask is
        // rectangular.
        return createRippleBackground(context, new ColorDrawable(color));
    }
    public static void setRippleBackground(View view, Drawable drawable) {
        KLViewUtils.setViewBackgroundDrawable(view, createRippleBackground(view.getContext(), drawable));
    }

    public static void setRippleBackground(View view, int color) {
        KLViewUtils.setViewBackgroundDrawable(view, createRippleBackground(view.getContext(), color));
    }
}
