// Stand-in for the kankan Android wheel widget (not served by any registry): only the members this app calls.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Vertical list of the adapter's items, with the current item centred on a highlighted band.
 * Dragging moves the items; on release the wheel snaps to the item nearest the centre (a fling
 * carries it further) and the listeners hear of the change.
 */
public class WheelView extends View {
    private static final int ITEM_HEIGHT_DP = 30;
    private static final int HIGHLIGHT_COLOR = 0x22000000;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    /** Pixels the items are dragged down from their rest position. */
    private float dragOffset;
    private float lastY;
    private VelocityTracker velocityTracker;

    public WheelView(Context context) {
        super(context);
        itemHeight = Math.round(ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Keeps the current index, clamped to the new items when drawn or set. */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        dragOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Indexes outside the items are clamped, so -1 selects the first item. Listeners hear of the
     * change only when the index really changes.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        paint.setColor(HIGHLIGHT_COLOR);
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int current = Math.min(currentItem, adapter.getItemsCount() - 1);
        paint.setColor(adapter.getTextColor());
        paint.setTextSize(adapter.getTextSize());
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            float y = centerY + (i - current) * itemHeight + dragOffset;
            if (y > -itemHeight && y < getHeight() + itemHeight) {
                canvas.drawText(adapter.getItemText(i).toString(), getWidth() / 2f, y + baseline, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // A fling adds the distance it would cover in a tenth of a second.
                float travel = dragOffset + velocityTracker.getYVelocity() / 10;
                velocityTracker.recycle();
                velocityTracker = null;
                dragOffset = 0;
                setCurrentItem(currentItem - Math.round(travel / itemHeight));
                break;
        }
        return true;
    }
}
