/*
 * Shows one Price as a tile whose styling depends on which price applies: a promo price wins over
 * a loyalty price, which wins over the lowest price. setPrice only stores the entity, so configure
 * must be called afterwards. configure picks the value, label, background and text colour, then
 * pushes the value and the store's currency symbol into the nested PriceValueView.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.Price;

public class PriceView extends LinearLayout {

    private View layoutPriceLowest;

    private TextView tvPriceType;

    private PriceValueView viewPriceValue;

    private View viewSeparator;

    /**
     * Held until configure reads it. configure needs this price, its store and the store's
     * currency all to be non-null.
     */
    private Price price;

    public PriceView(Context context) {
        super(context);
        init();
    }

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_price, this);
        layoutPriceLowest = findViewById(R.id.layout_price_lowest);
        tvPriceType = (TextView) findViewById(R.id.tv_price_type);
        viewPriceValue = (PriceValueView) findViewById(R.id.view_price_value);
        viewSeparator = findViewById(R.id.view_separator);
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public void configure() {
        layoutPriceLowest.setVisibility(View.VISIBLE);

        float priceValue;

        // Only a strictly positive promo price counts, so a promo of 0 falls through. For example,
        // a promo of 0 with a loyalty price of 2.49 shows 2.49 with the loyalty label.
        if (price.getPromoPrice() > 0) {
            priceValue = price.getPromoPrice();
            tvPriceType.setVisibility(VISIBLE);
            tvPriceType.setText(R.string.promo);
            setBackgroundColor(Color.parseColor("#2F8741"));
            viewPriceValue.setTextColor(Color.WHITE);
            viewSeparator.setVisibility(GONE);
        } else if (price.getLoyaltyPrice() > 0) {
            priceValue = price.getLoyaltyPrice();
            tvPriceType.setVisibility(VISIBLE);
            tvPriceType.setText(R.string.loyalty);
            setBackgroundColor(Color.parseColor("#42BB5B"));
            viewPriceValue.setTextColor(Color.WHITE);
            viewSeparator.setVisibility(GONE);
        } else {
            priceValue = price.getLowestPrice();
            tvPriceType.setVisibility(GONE);
            setBackgroundColor(Color.TRANSPARENT);
            viewPriceValue.setTextColor(getResources().getColor(R.color.dark_gray));
            viewSeparator.setVisibility(VISIBLE);
        }

        // The symbol comes from the price's store currency, whichever price type was chosen above.
        viewPriceValue.setCurrencySymbol(price.getStore().getCurrency().getSymbol());
        viewPriceValue.setPriceValue(priceValue);
    }
}
