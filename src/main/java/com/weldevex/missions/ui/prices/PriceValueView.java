/*
 * Displays a price split into three text views, all inflated from one layout: a currency symbol,
 * the whole-dollar part and a smaller, underlined cents part. Callers set the symbol, value, size
 * and colour through setters that write straight to those child views.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;

public class PriceValueView extends LinearLayout {

    private TextView tvPriceDollar;

    private TextView tvPriceLowest1;

    private TextView tvPriceLowest2;

    /**
     * Last value passed to setPriceValue. It stays 0 until then and is only read back by
     * getPriceValue.
     */
    private float priceValue = 0f;

    public PriceValueView(Context context) {
        super(context);
        init();
    }

    public PriceValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_price_value, this);

        // In the layout editor the child lookups and the underline are skipped, so the three text
        // fields stay null there.
        if (!isInEditMode()) {
            tvPriceDollar = (TextView) findViewById(R.id.tv_price_dollar);
            tvPriceLowest1 = (TextView) findViewById(R.id.tv_price_lowest1);
            tvPriceLowest2 = (TextView) findViewById(R.id.tv_price_lowest2);
            tvPriceLowest2.setPaintFlags(tvPriceLowest2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public float getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(float priceValue) {
        this.priceValue = priceValue;
        // Both parts come from the same float, which MyUtils splits into a dollar string and a
        // cents string.
        tvPriceLowest1.setText(MyUtils.getDollarsFromPrice(priceValue));
        tvPriceLowest2.setText(MyUtils.getCentsFromPrice(priceValue));
    }

    public void setCurrencySymbol(String symbol) {
        tvPriceDollar.setText(symbol);
    }

    public void setTextSize(int size) {
        tvPriceDollar.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvPriceLowest1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // Cents use 60% of the size, truncated to a whole sp: 20 gives 12, and 17 gives 10 because
        // 10.2 is cast down.
        tvPriceLowest2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (size * 0.6F));
    }

    public void setTextColor(int color) {
        tvPriceDollar.setTextColor(color);
        tvPriceLowest1.setTextColor(color);
        tvPriceLowest2.setTextColor(color);
    }
}
