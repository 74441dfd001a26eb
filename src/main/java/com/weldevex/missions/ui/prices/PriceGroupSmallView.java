/*
 * Compact header view for a price group: it shows the group's category icon, its name and item
 * count, and an optional arrow for the collapsed or expanded state. Callers pass the group to
 * setPriceGroup and then call configure to bind it; setCollapse changes the arrow and background.
 * All three constructors share init, which inflates the layout into this view and starts it in the
 * NONE state.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.PriceGroup;
import com.weldevex.missions.utils.MyUtils;

public class PriceGroupSmallView extends LinearLayout {

    private ImageView ivImage;
    private TextView tvName;
    private TextView tvItemCount;
    private ImageView ivArrow;
    private View layoutContent;

    private PriceGroup priceGroup;


    /**
     * NONE hides the arrow; COLLAPSED and EXPANDED show the down and up arrows.
     */
    public static enum Collapse {
        NONE,
        COLLAPSED,
        EXPANDED,
    }

    public PriceGroupSmallView(Context context) {
        super(context);
        init();
    }

    public PriceGroupSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceGroupSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_price_group_small, this);

        // In a layout editor preview, the child lookups and the starting collapse state are
        // skipped, so only the inflated layout is shown.
        if (!isInEditMode()) {
            ivImage = (ImageView) findViewById(R.id.iv_image);
            tvName = (TextView) findViewById(R.id.tv_name);
            tvItemCount = (TextView) findViewById(R.id.tv_item_count);
            ivArrow = (ImageView) findViewById(R.id.iv_arrow);
            layoutContent = findViewById(R.id.layout_content);

            setCollapse(Collapse.NONE);
        }
    }

    public PriceGroup getPriceGroup() {
        return priceGroup;
    }

    public void setPriceGroup(PriceGroup priceGroup) {
        this.priceGroup = priceGroup;
    }

    /**
     * COLLAPSED uses the full shadow background, while EXPANDED and NONE use the top-only shadow
     * variant.
     */
    public void setCollapse(Collapse collapse) {
        switch (collapse) {
            case COLLAPSED:
                ivArrow.setVisibility(View.VISIBLE);
                ivArrow.setImageResource(R.drawable.down_arrow);
                layoutContent.setBackgroundResource(R.drawable.item_bg_shadow_white);
                break;
            case EXPANDED:
                ivArrow.setVisibility(View.VISIBLE);
                ivArrow.setImageResource(R.drawable.up_arrow);
                layoutContent.setBackgroundResource(R.drawable.item_bg_shadow_white_top);
                break;
            case NONE:
            default:
                ivArrow.setVisibility(View.GONE);
                layoutContent.setBackgroundResource(R.drawable.item_bg_shadow_white_top);
                break;
        }

        // The 5dp padding on every side is set again after the background change, since setting a
        // background can replace the view's padding.
        int spacing = MyUtils.dpToPx(getContext(), 5);
        layoutContent.setPadding(spacing, spacing, spacing, spacing);
        // Clears any pressed state left on the content.
        layoutContent.setPressed(false);
    }

    /**
     * setPriceGroup must be called first; with a null group, the first access fails.
     */
    public void configure() {
        if (priceGroup.getGroupCategory() != null) {
            SSImageLoader.displayImage(priceGroup.getGroupCategory().getIconUrl(), ivImage);
            tvName.setTextColor(priceGroup.getGroupCategory().getTextColorAsInt());
        } else {
            tvName.setTextColor(getResources().getColor(R.color.dark_gray));
            // Resource 0 clears any icon shown before.
            ivImage.setImageResource(0);
        }

        if (priceGroup.getName() != null && priceGroup.getName().length() != 0) {
            tvName.setText(priceGroup.getName());
        } else {
            tvName.setText(R.string.uncategorized);
        }

        // The singular label is used only for exactly one item; 0 and 2 both use the plural, for
        // example 3 items.
        if (priceGroup.getTotalCount() == 1)
            tvItemCount.setText(String.format("%d %s", priceGroup.getTotalCount(), getContext().getString(R.string.item)));
        else
            tvItemCount.setText(String.format("%d %s", priceGroup.getTotalCount(), getContext().getString(R.string.items)));
    }
}
