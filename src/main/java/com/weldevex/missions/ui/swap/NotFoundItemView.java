/*
 * Row view for a shopping-list item that is either dimmed under a cart overlay or shown with its
 * back mark, depending on its type. Callers set the item and type and then call configure, which
 * reads both to apply visibility, alpha and the label. centerPurchaseTick is driven separately
 * with the row's current horizontal translation while it is swiped.
 */
package com.weldevex.missions.ui.swap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.ShoppingListItem;
import com.weldevex.missions.utils.MyUtils;
import com.nineoldandroids.view.ViewHelper;

public class NotFoundItemView extends LinearLayout {

    /**
     * Read by configure for the label, so it must be set before configure runs.
     */
    private ShoppingListItem item;
    /**
     * Chooses the configure branch; any value other than NOT_FOUND_IN_CART, null included, gets
     * the plain row.
     */
    private NotFoundItemViewType type;

    public NotFoundItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.item_notfound, this, true);
    }

    public NotFoundItemViewType getType() {
        return type;
    }

    public void setType(NotFoundItemViewType type) {
        this.type = type;
    }

    public ShoppingListItem getItem() {
        return item;
    }

    public void setItem(ShoppingListItem item) {
        this.item = item;
    }

    // Keeps the purchase tick centred in the area revealed by the swipe.
    public void centerPurchaseTick(float translationX) {
        View tick = findViewById(R.id.layout_mark_purchased_tick);
        int revealedWidth = -(int) translationX;
        // Half the spare space minus the pixel value MyUtils.dpToPx gives for 20 dp. With revealed
        // 200, tick 60 and a dp value of 40, this is 70 - 40 = 30. A revealed width not above the
        // tick width, including a rightward swipe, gives 0.
        int margin = revealedWidth > tick.getWidth() ? (int) ((revealedWidth - tick.getWidth()) / 2.0f) - MyUtils.dpToPx(getContext(), 20.0f) : 0;
        if (margin < 0) {
            margin = 0;
        }
        // The cast assumes the tick's parent is a RelativeLayout; setting the params again makes
        // the new margin take effect.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tick.getLayoutParams();
        p.rightMargin = margin;
        tick.setLayoutParams(p);
    }

    public void configure() {
        View overlay = findViewById(R.id.cart_overlay);
        View mark = findViewById(R.id.item_list_back);

        if (type == NotFoundItemViewType.NOT_FOUND_IN_CART) {
            // The first child of the overlay's parent is treated as the row content and faded to
            // 10% opacity under the overlay.
            View rowContent = ((ViewGroup) overlay.getParent()).getChildAt(0);
            ViewHelper.setAlpha(rowContent, 0.1f);

            overlay.setVisibility(View.VISIBLE);
            mark.setVisibility(View.INVISIBLE);
        } else {
            View rowContent = ((ViewGroup) overlay.getParent()).getChildAt(0);
            ViewHelper.setAlpha(rowContent, 1.0f);

            overlay.setVisibility(View.GONE);
            mark.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.tv_name)).setText(item.getLabel());
    }

    public enum NotFoundItemViewType {
        NOT_FOUND_IN_CART,
        SWAP_HEADER;
    }
}
