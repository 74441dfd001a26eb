/*
 * Shows product attributes for one Price: a size and UPC row, a category path, a description and
 * two notes areas. configure must follow setPrice; it sets the size/UPC row and the category path
 * from the price. showCategoryAndDescription toggles the category and description block and
 * records whether it is shown. setDetails fills the description and notes from a ProductDetails
 * result and decides which notes areas appear, but only while the block is shown. Most areas have
 * a separator view that is shown and hidden along with them.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;
import com.weldevex.missions.model.ProductDetails;
import com.weldevex.missions.model.entity.GroupCategory;
import com.weldevex.missions.model.entity.MissionReservation;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.model.entity.PriceGroupCategory;
import com.weldevex.missions.utils.FlowLayout;
import com.weldevex.missions.utils.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductDetailsView extends LinearLayout {
    private View viewSeparatorSizeUpc;

    private View layoutSizeUpc;

    private TextView tvExtendedSizeTitle;

    private TextView tvExtendedSize;

    private TextView tvUPCSeparator;

    private ImageView ivUPC;

    private TextView tvUPC;

    private View viewSeparatorCategory;

    private FlowLayout layoutCategory;

    private View viewSeparatorDescription;

    private View layoutDescription;

    private ProgressBar progressBar;

    private TextView tvDescription;

    private TextView tvProductNotes;

    private TextView tvUserNotes;

    private LinearLayout layoutProductNotes;

    private LinearLayout layoutUserNotes;

    private ProgressBar progressBarProduct;

    private ProgressBar progressBarUser;

    private View separatorProductNotes;

    private View separatorUserNotes;

    private Price price;

    private MissionReservation reservation;

    /**
     * Last value given to showCategoryAndDescription. setDetails only changes notes visibility
     * while it is true.
     */
    private boolean shown = false;

    public ProductDetailsView(Context context) {
        super(context);
        init();
    }

    public ProductDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_product_details, this);

        // In the layout editor no child lookups run, so every field stays null there.
        if (!isInEditMode()) {
            viewSeparatorSizeUpc = findViewById(R.id.view_separator_size_upc);
            layoutSizeUpc = findViewById(R.id.layout_size_upc);
            tvExtendedSizeTitle = (TextView) findViewById(R.id.tv_extended_size_title);
            tvExtendedSize = (TextView) findViewById(R.id.tv_extended_size);
            tvUPCSeparator = (TextView) findViewById(R.id.tv_upc_separator);
            ivUPC = (ImageView) findViewById(R.id.iv_upc);
            tvUPC = (TextView) findViewById(R.id.tv_upc);
            viewSeparatorCategory = findViewById(R.id.view_separator_category);
            layoutCategory = (FlowLayout) findViewById(R.id.layout_category);
            layoutSizeUpc = findViewById(R.id.layout_size_upc);
            viewSeparatorDescription = findViewById(R.id.view_separator_description);
            layoutDescription = findViewById(R.id.layout_description);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            tvDescription = (TextView) findViewById(R.id.tv_description);
            tvProductNotes = (TextView) findViewById(R.id.tv_product_notes);
            tvUserNotes = (TextView) findViewById(R.id.tv_user_notes);

            progressBarProduct = (ProgressBar) findViewById(R.id.progress_bar_product);
            progressBarUser = (ProgressBar) findViewById(R.id.progress_bar_user);

            layoutProductNotes = (LinearLayout) findViewById(R.id.layout_product_notes);
            layoutUserNotes = (LinearLayout) findViewById(R.id.layout_user_notes);

            separatorProductNotes = findViewById(R.id.view_separator_category2);
            separatorUserNotes = findViewById(R.id.view_separator_category3);
        }
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public MissionReservation getReservation() {
        return reservation;
    }

    public void setReservation(MissionReservation reservation) {
        this.reservation = reservation;
    }

    /**
     * Needs a non-null price with a non-null highest group category. For size and UPC, an empty
     * string and null are treated alike.
     */
    public void configure() {

        // The size/UPC row is dropped entirely only when both values are missing.
        if ((price.getExtendedSize() == null || price.getExtendedSize().length() == 0) &&
                (price.getUpc() == null || price.getUpc().length() == 0)) {
            layoutSizeUpc.setVisibility(GONE);
            viewSeparatorSizeUpc.setVisibility(GONE);
        } else {
            layoutSizeUpc.setVisibility(VISIBLE);
            viewSeparatorSizeUpc.setVisibility(VISIBLE);
            // The separator between size and UPC is first shown, then hidden if either side is
            // missing, so it appears only when both are present. For example, a size with an empty
            // UPC hides it.
            tvUPCSeparator.setVisibility(View.VISIBLE);


            if (price.getExtendedSize() == null || price.getExtendedSize().length() == 0) {
                tvExtendedSizeTitle.setVisibility(View.GONE);
                tvExtendedSize.setVisibility(View.GONE);
                tvUPCSeparator.setVisibility(View.GONE);
            } else {
                tvExtendedSizeTitle.setVisibility(View.VISIBLE);
                tvExtendedSize.setVisibility(View.VISIBLE);
                tvExtendedSize.setText(price.getExtendedSize());
            }

            if (price.getUpc() == null || price.getUpc().length() == 0) {
                tvUPCSeparator.setVisibility(View.GONE);
                ivUPC.setVisibility(View.GONE);
                tvUPC.setVisibility(View.GONE);
            } else {
                ivUPC.setVisibility(View.VISIBLE);
                tvUPC.setVisibility(View.VISIBLE);
                tvUPC.setText(price.getUpc());
            }
        }

        // A highest category id of 0 hides the category block and the description separator. Any
        // other id shows the category block and rebuilds its rows.
        if (price.getHighestGroupCategory().getCategoryId() == 0) {
            viewSeparatorCategory.setVisibility(View.GONE);
            layoutCategory.setVisibility(View.GONE);
            viewSeparatorDescription.setVisibility(View.GONE);
        } else {
            viewSeparatorCategory.setVisibility(View.VISIBLE);
            layoutCategory.setVisibility(View.VISIBLE);
            refreshCategories();
        }
    }

    /**
     * Rebuilds the category path from the price's categories, sorted by ascending level, adding
     * one horizontal row per category to the flow layout.
     */
    private void refreshCategories() {
        List<GroupCategory> categoryList = new ArrayList<GroupCategory>();
        for (PriceGroupCategory priceGroupCategory : price.getPriceCategories()) {
            categoryList.add(priceGroupCategory.getGroupCategory());
        }

        // Collections.sort is stable, so categories that share a level keep the order the price
        // lists them in.
        Collections.sort(categoryList, new Comparator<GroupCategory>() {
            @Override
            public int compare(GroupCategory lhs, GroupCategory rhs) {
                return Integer.compare(lhs.getLevel(), rhs.getLevel());
            }
        });

        // Old rows are cleared first, so repeated configure calls do not append a second path.
        layoutCategory.removeAllViews();
        for (int i = 0; i < categoryList.size(); i++) {
            GroupCategory groupCategory = categoryList.get(i);

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            layoutCategory.addView(linearLayout, new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // The icon is optional: only a non-empty URL adds a 15dp square image with a 5dp gap
            // before the name.
            if (groupCategory.getIconUrl() != null && groupCategory.getIconUrl().length() > 0) {
                LayoutParams layoutParams = new LayoutParams(MyUtils.dpToPx(getContext(), 15), MyUtils.dpToPx(getContext(), 15));
                layoutParams.rightMargin = MyUtils.dpToPx(getContext(), 5);
                ImageView imageView = new ImageView(getContext());
                linearLayout.addView(imageView, layoutParams);
                SSImageLoader.displayImage(groupCategory.getIconUrl(), imageView);
            }
            TextView textView = new TextView(getContext());
            textView.setTextColor(groupCategory.getTextColorAsInt());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Every name except the last gets the arrow suffix. With levels 2, 1, 3, the rows
            // read: the level-1 name with an arrow, the level-2 name with an arrow, then the
            // level-3 name alone.
            textView.setText(groupCategory.getName() + (i < categoryList.size() - 1 ? " --> " : ""));
            linearLayout.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Reports only the description layout's visibility; the category block is not checked.
     */
    public boolean isCategoryAndDescriptionVisible() {
        return layoutDescription.getVisibility() == VISIBLE;
    }


    /**
     * Showing adds the category block back only for a positive category id, and leaves the notes
     * areas as setDetails last set them. Hiding removes every area that this method or setDetails
     * controls, notes included.
     */
    public void showCategoryAndDescription(boolean value) {
        shown = value;
        if (shown) {
            viewSeparatorDescription.setVisibility(View.VISIBLE);
            layoutDescription.setVisibility(View.VISIBLE);
            if (price.getHighestGroupCategory().getCategoryId() > 0) {
                viewSeparatorCategory.setVisibility(View.VISIBLE);
                layoutCategory.setVisibility(View.VISIBLE);
            }
        } else {
            viewSeparatorCategory.setVisibility(View.GONE);
            layoutCategory.setVisibility(View.GONE);
            layoutProductNotes.setVisibility(View.GONE);
            layoutUserNotes.setVisibility(View.GONE);
            separatorProductNotes.setVisibility(View.GONE);
            separatorUserNotes.setVisibility(View.GONE);
            viewSeparatorDescription.setVisibility(View.GONE);
            layoutDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Called with fetched details. It ends all three loading indicators and clears the old text
     * before filling it, so missing fields do not keep values from an earlier product.
     */
    public void setDetails(ProductDetails productDetails) {
        progressBar.setVisibility(View.GONE);
        progressBarProduct.setVisibility(View.GONE);
        progressBarUser.setVisibility(View.GONE);
        tvDescription.setText("");
        tvProductNotes.setText("");
        tvUserNotes.setText("");
        // Without product details, the description falls back to the price's product name, which
        // needs price to be set.
        if (productDetails.getProductDetails() != null) {
            tvDescription.setText(productDetails.getProductDetails());
        } else {
            tvDescription.setText(price.getProductName());
        }
        if (productDetails.getRequestNotes() != null) {
            tvProductNotes.setText(productDetails.getRequestNotes());
        }
        if (productDetails.getUserNotes() != null) {
            tvUserNotes.setText(productDetails.getUserNotes());
        }
        // Whitespace-only user notes count as blank here, so the fallback runs. The note wins over
        // the original note when both are non-empty.
        if (tvUserNotes.getText().toString().trim().length() == 0) {
            // If user notes is not set, show note
            if (productDetails.getNote() != null && productDetails.getNote().length() > 0) {
                tvUserNotes.setText(productDetails.getNote());
            } else if (productDetails.getOriginalNote() != null && productDetails.getOriginalNote().length() > 0) {
                tvUserNotes.setText(productDetails.getOriginalNote());
            }
        }
        // While the block is hidden, only the text is updated. A later
        // showCategoryAndDescription(true) does not reveal the notes areas on its own.
        if (shown) {
            String productNotes = tvProductNotes.getText().toString();
            String userNotes = tvUserNotes.getText().toString();
            // This test uses isEmpty without trimming, so product notes made only of spaces still
            // show their area.
            if (!productNotes.isEmpty()) {
                layoutProductNotes.setVisibility(VISIBLE);
                separatorProductNotes.setVisibility(VISIBLE);
            } else {
                layoutProductNotes.setVisibility(GONE);
                separatorProductNotes.setVisibility(GONE);
            }
            // User notes identical to the product notes are hidden, so the same text is not shown
            // twice. For example, product notes of Fragile with only a note of Fragile leave just
            // the product notes area.
            if (!userNotes.isEmpty() && !userNotes.equals(productNotes)) {
                layoutUserNotes.setVisibility(VISIBLE);
                separatorUserNotes.setVisibility(VISIBLE);
            } else {
                layoutUserNotes.setVisibility(GONE);
                separatorUserNotes.setVisibility(GONE);
            }
        }
    }
}
