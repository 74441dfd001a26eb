/*
 * ImageButton that passes every background it is given through
 * KLRippleUtils.createRippleBackground before applying it.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import org.bitbucket.selmezo.android.utils.KLRippleUtils;

public class KLRippleImageButton extends ImageButton {
    public KLRippleImageButton(Context context) {
        super(context);
    }

    public KLRippleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KLRippleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The wrapped drawable, not the one passed in, is what the base ImageButton stores and draws.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(KLRippleUtils.createRippleBackground(getContext(), background));
    }
}
