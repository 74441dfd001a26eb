/*
 * Builds a product detail panel for one Price: a title bar with a close action, the product image
 * and name, a PriceView tile, a ProductDetailsView and a price-prediction block fetched from the
 * server. The owner sets the price and listeners, then calls configure, which fills the child
 * views and starts the prediction request; close releases that request. Both click listeners
 * receive this panel as the clicked view. They are read at click time, so they can be set or
 * changed after configure. The prediction block stays hidden unless a request succeeds with a
 * non-null result.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.components.TitleView;
import com.weldevex.missions.model.PricePrediction;
import com.weldevex.missions.model.entity.Price;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Locale;

public class ProductDetailView extends LinearLayout {

    private TitleView viewTitle;

    private ImageView ivImage;

    private TextView tvName;

    private View layoutPrediction;

    private PricePredictionView viewPrediction;

    private TextView tvEstimatedRange;

    private TextView tvLocalAverage;

    private TextView tvLocalRange;

    private PriceView viewPrice;

    private ProductDetailsView detailsView;


    /**
     * Receives taps on the price tile and is called with this panel, not the tile, as its
     * argument.
     */
    private OnClickListener updateClickListener;

    private OnClickListener closeClickListener;

    /**
     * Set this before calling configure; configure does nothing while it is null.
     */
    private Price price;

    private boolean showUpc = false;

    /**
     * The latest forecast request. It is replaced on each configure, and it is closed by close()
     * or just before a new one is built.
     */
    private SSRequest predictionRequest;

    public ProductDetailView(Context context) {
        super(context);
        init();
    }

    public ProductDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_product_detail, this);

        viewTitle = (TitleView) findViewById(R.id.view_title);
        viewTitle.setTitle(getContext().getString(R.string.details));
        // The title's close button is wrapped so the owner's listener sees this panel as the
        // source, and a null listener is ignored.
        viewTitle.setCloseClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeClickListener != null) {
                    closeClickListener.onClick(ProductDetailView.this);
                }
            }
        });
        ivImage = (ImageView) findViewById(R.id.iv_image);
        tvName = (TextView) findViewById(R.id.tv_name);

        layoutPrediction = findViewById(R.id.layout_prediction);
        // Hidden from the start; only a successful forecast response makes it visible.
        layoutPrediction.setVisibility(View.GONE);
        viewPrediction = (PricePredictionView) findViewById(R.id.view_prediction);
        tvEstimatedRange = (TextView) findViewById(R.id.tv_estimated_range);
        tvLocalAverage = (TextView) findViewById(R.id.tv_local_average);
        tvLocalRange = (TextView) findViewById(R.id.tv_local_range);

        viewPrice = (PriceView) findViewById(R.id.view_price);
        detailsView = (ProductDetailsView) findViewById(R.id.view_product_details);
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public boolean isShowUpc() {
        return showUpc;
    }

    public void setShowUpc(boolean showUpc) {
        this.showUpc = showUpc;
    }

    public void close() {
        if (predictionRequest != null) {
            predictionRequest.close();
        }
    }

    public OnClickListener getUpdateClickListener() {
        return updateClickListener;
    }

    public void setUpdateClickListener(OnClickListener updateClickListener) {
        this.updateClickListener = updateClickListener;
    }

    public OnClickListener getCloseClickListener() {
        return closeClickListener;
    }

    public void setCloseClickListener(OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
    }

    /**
     * A null price leaves every child untouched and sends no request.
     */
    public void configure() {
        if (price != null) {
            price.displayImage(ivImage);
            tvName.setText(price.getProductName());
            // Attached to the PriceView, so a tap anywhere on the price tile counts as an update
            // request.
            OnClickListener updateListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (updateClickListener != null) {
                        updateClickListener.onClick(ProductDetailView.this);
                    }
                }
            };
            viewPrice.setOnClickListener(updateListener);
            viewPrice.setPrice(price);
            // PriceView and ProductDetailsView each need setPrice before their configure, because
            // configure reads the stored price.
            viewPrice.configure();
            detailsView.setPrice(price);
            detailsView.configure();
            loadPrediction();
        }
    }

    private void loadPrediction() {
        // When Config.isOnlyMissions() is true, no forecast is requested and the prediction block
        // stays hidden.
        if (Config.isOnlyMissions()) {
            return;
        }
        // Any earlier request is closed before the field is overwritten, so repeated configure
        // calls leave only one request held by this view.
        if (predictionRequest != null) {
            predictionRequest.close();
        }
        predictionRequest = new SSRequest("v2/price/forecast/priceFamily");
        predictionRequest.addParam("priceFamilyId", price.getPriceFamilyId());
        long storeId = price.getStoreId();
        // Whenever a store is attached, the store entity's id takes precedence over the price's
        // own storeId.
        if (price.getStore() != null) {
            storeId = price.getStore().getId();
        }
        predictionRequest.addParam("storeId", storeId);
        // The response is parsed into a PricePrediction and handed to the listener as its object
        // argument.
        predictionRequest.setObjectTypeReference(new TypeReference<PricePrediction>() {
        });
        predictionRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest request, String responseStr, Object object) {
                if (request.isOk()) {
                    PricePrediction pricePrediction = (PricePrediction) object;
                    if (pricePrediction != null) {
                        layoutPrediction.setVisibility(View.VISIBLE);
                        viewPrediction.setPricePrediction(pricePrediction);
                        // Locale.US keeps a dot as the decimal separator. A min of 1.5 and a max
                        // of 2.25 produce the label, a line break, then $1.50 - $2.25.
                        tvEstimatedRange.setText(String.format(Locale.US, "%s\n$%.2f - $%.2f",
                                getContext().getString(R.string.estimaged_range),
                                pricePrediction.getEstimatedPriceMin(),
                                pricePrediction.getEstimatedPriceMax()));
                        // Orange is the default. It switches to green below only when the estimate
                        // is under the regional average.
                        tvEstimatedRange.setBackgroundResource(R.drawable.prediction_bg_orange);
                        if (pricePrediction.getRegional() != null) {
                            tvLocalRange.setVisibility(View.VISIBLE);
                            tvLocalRange.setText(String.format(Locale.US, "%s\n$%.2f - $%.2f",
                                    getContext().getString(R.string.local_range),
                                    pricePrediction.getRegional().getEstimatedRegionalPriceMin(),
                                    pricePrediction.getRegional().getEstimatedRegionalPriceMax()));
                            tvLocalAverage.setVisibility(View.VISIBLE);
                            tvLocalAverage.setText(String.format(Locale.US, "%s\n$%.2f",
                                    getContext().getString(R.string.local_average),
                                    pricePrediction.getRegional().getEstimatedRegionalPrice()));
                            if (pricePrediction.getEstimatedPrice() < pricePrediction.getRegional().getEstimatedRegionalPrice()) {
                                tvEstimatedRange.setBackgroundResource(R.drawable.prediction_bg_green);
                            }
                        } else {
                            // INVISIBLE, unlike GONE, keeps the space of the regional fields, so
                            // the layout around them does not shift.
                            tvLocalRange.setVisibility(View.INVISIBLE);
                            tvLocalAverage.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
        predictionRequest.exec();
    }
}
