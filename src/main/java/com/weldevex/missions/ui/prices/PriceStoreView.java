/*
 * A store row in a price list, inflated from item_price_store. Callers set the type, the collapsed
 * and affiliate flags, the name and address text and the delete listener, then call configure.
 * Only configure touches the child views, so the setters alone change nothing on screen.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;

public class PriceStoreView extends LinearLayout {
	public enum PriceStoreViewType {
		STORE, DELETED_STORES_ITEM
	}

	private ImageView ivArrow;
	private ImageView ivDelete;
	private TextView tvStoreName;
	private TextView tvStoreAddress;
	private View frontView;

	/**
	 * Has no default. A null type falls to the last branch of configure, which hides the address
	 * and the delete icon.
	 */
	private PriceStoreViewType type;
	private boolean collapsed;
	private OnClickListener deleteClickListener;
	private String nameText;
	private String addressText;

	private boolean affiliate;

	public PriceStoreView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_price_store, this);
		ivArrow = (ImageView) findViewById(R.id.iv_arrow);
		ivDelete = (ImageView) findViewById(R.id.iv_delete);
		tvStoreName = (TextView) findViewById(R.id.tv_store_name);
		tvStoreAddress = (TextView) findViewById(R.id.tv_store_address);
		frontView = findViewById(R.id.item_list_front);
	}

	public PriceStoreViewType getType() {
		return type;
	}

	public void setType(PriceStoreViewType type) {
		this.type = type;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public OnClickListener getDeleteClickListener() {
		return deleteClickListener;
	}

	public void setDeleteClickListener(OnClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}

	public String getNameText() {
		return nameText;
	}

	public void setNameText(String nameText) {
		this.nameText = nameText;
	}

	public String getAddressText() {
		return addressText;
	}

	public void setAddressText(String addressText) {
		this.addressText = addressText;
	}

	public boolean isAffiliate() {
		return affiliate;
	}

	public void setAffiliate(boolean affiliate) {
		this.affiliate = affiliate;
	}

	public void configure() {
		// The arrow points up when expanded and down when collapsed. Affiliate rows use white
		// arrows to stand out on their blue background, and other rows use black arrows.
		if (!collapsed) {
			if (affiliate) {
				ivArrow.setImageResource(R.drawable.up_arrow_white);
			} else {
				ivArrow.setImageResource(R.drawable.up_arrow_black);
			}
		} else {
			if (affiliate) {
				ivArrow.setImageResource(R.drawable.down_arrow_white);
			} else {
				ivArrow.setImageResource(R.drawable.down_arrow_black);
			}
		}

		// The listener and texts are applied on every configure, so a null listener replaces a
		// previously set one.
		ivDelete.setOnClickListener(deleteClickListener);
		tvStoreName.setText(nameText);
		tvStoreAddress.setText(addressText);

		// Deleted-store rows get a white background, no arrow, and a tick icon in place of the
		// delete icon. No branch sets the views back to VISIBLE.
		if (type == PriceStoreViewType.DELETED_STORES_ITEM) {
			frontView.setBackgroundColor(Color.WHITE);
			ivArrow.setVisibility(GONE);
			ivDelete.setImageResource(R.drawable.tick_highlighted);
		} else if (type == PriceStoreViewType.STORE) {
			// Affiliate stores get a fixed blue background with white text and a white delete
			// icon. Other stores get light gray, a black name and a gray address.
			if (affiliate) {
				frontView.setBackgroundColor(Color.parseColor("#2fbbff"));
				tvStoreName.setTextColor(Color.WHITE);
				tvStoreAddress.setTextColor(Color.WHITE);
				ivDelete.setImageResource(R.drawable.delete_white);
			} else {
				frontView.setBackgroundResource(R.color.light_gray);
				tvStoreName.setTextColor(Color.BLACK);
				tvStoreAddress.setTextColor(getResources().getColor(
						android.R.color.darker_gray));
				ivDelete.setImageResource(R.drawable.delete_black);
			}
		} else {
			tvStoreAddress.setVisibility(GONE);
			ivDelete.setVisibility(GONE);
		}
	}
}
