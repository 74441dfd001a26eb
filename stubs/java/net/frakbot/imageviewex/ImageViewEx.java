// Stand-in for the frakbot ImageViewEx animated image view (not served by any registry): only the members this app calls.
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that starts an animated drawable (such as an animation-list) as soon as it is set.
 */
public class ImageViewEx extends ImageView {

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(int resId) {
        setImageResource(resId);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    /** Stops the animation, if the drawable has one. */
    public void stop() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }
}
