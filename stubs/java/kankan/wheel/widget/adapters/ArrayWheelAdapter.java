// Stand-in for the kankan Android wheel widget (not served by any registry): only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Supplies a wheel with the texts of an array (each item's toString()) in one color and size.
 */
public class ArrayWheelAdapter<T> {
    private final T[] items;
    private final float textSize;
    private int textColor = Color.BLACK;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Text size in pixels (18sp). */
    public float getTextSize() {
        return textSize;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        return String.valueOf(items[index]);
    }
}
