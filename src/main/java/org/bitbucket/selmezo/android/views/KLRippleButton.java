/*
 * Button that passes every background it is given through KLRippleUtils.createRippleBackground
 * before applying it.
 */
package org.bitbucket.selmezo.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import org.bitbucket.selmezo.android.utils.KLRippleUtils;

public class KLRippleButton extends Button {
    public KLRippleButton(Context context) {
        super(context);
    }

    public KLRippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KLRippleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The wrapped drawable, not the one passed in, is what the base Button stores and draws.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(KLRippleUtils.createRippleBackground(getContext(), background));
    }
}
