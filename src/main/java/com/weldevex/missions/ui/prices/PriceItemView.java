/*
 * A list row that inflates item_price into itself and renders one Price as an image, the product
 * name, a description line chosen by the row type, and a nested PriceView showing the price.
 * Callers set the price and the type, optionally set an update listener, then call configure.
 * configure reads price without a null check, so setPrice must come before it. Clicks on the
 * nested price view are passed to the update listener with this row as the source, so the listener
 * can get the Price back through getPrice.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.Price;

public class PriceItemView extends LinearLayout {
	public enum PriceItemViewType {
		PRICE_ITEM, SWAP_ITEM
	}

	private ImageView ivImage;
	private TextView tvName;
	private TextView tvDescription;
	private PriceView viewPrice;

	private OnClickListener updatePriceClickListener;

	/**
	 * Defaults to PRICE_ITEM, so a row whose type is never set shows the category line.
	 */
	private PriceItemViewType type = PriceItemViewType.PRICE_ITEM;

	private Price price;

	public PriceItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_price, this);
		ivImage = (ImageView) findViewById(R.id.iv_image);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		viewPrice = (PriceView) findViewById(R.id.view_price);
		// The wrapper passes this whole row rather than the inner view, and does nothing while no
		// listener is set. The listener is read at click time, so it can be set or replaced after
		// init.
		viewPrice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (updatePriceClickListener != null) {
					updatePriceClickListener.onClick(PriceItemView.this);
				}
			}
		});
	}

	public PriceItemViewType getType() {
		return type;
	}

	public void setType(PriceItemViewType type) {
		this.type = type;
	}

	public OnClickListener getUpdatePriceClickListener() {
		return updatePriceClickListener;
	}

	public void setUpdatePriceClickListener(
			OnClickListener updatePriceClickListener) {
		this.updatePriceClickListener = updatePriceClickListener;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public void configure() {
		price.displayImage(ivImage);
		tvName.setText(price.getProductName());
		// PRICE_ITEM shows the highest group category name, and SWAP_ITEM shows the store's whole
		// address when a store exists. Any other case, including a swap row with no store or a
		// null type, blanks the text so text from an earlier configure does not stay.
		if (type == PriceItemViewType.PRICE_ITEM) {
			tvDescription.setText(price.getHighestGroupCategory().getName());
		} else if (type == PriceItemViewType.SWAP_ITEM
				&& price.getStore() != null) {
			tvDescription.setText(price.getStore().getWholeAddress());
		} else {
			tvDescription.setText("");
		}
		viewPrice.setPrice(price);
		viewPrice.configure();
	}
}
