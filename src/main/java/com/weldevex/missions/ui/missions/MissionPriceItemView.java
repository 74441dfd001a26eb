/*
 * Shows one product row in a mission's price list, built from a front layer and a back view whose
 * click listeners are set separately. Callers set the price, needsFix, lastInGroup and the update
 * listener, then call configure. configure reads them all to choose the shown price, action badge,
 * status icon, background and photo-required marker. setOnClickListener is overridden to target
 * the front layer, so row clicks are handled there and not on this container.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.Price;
import com.weldevex.missions.ui.prices.PriceValueView;

public class MissionPriceItemView extends LinearLayout{

	private Price price;
	private boolean needsFix;
	/**
	 * Selects the bottom-shadow background for the last row of a group instead of the left-right
	 * one.
	 */
	private boolean lastInGroup = false;

	private OnClickListener updatePriceClickListener;

	private ImageView ivIcon, ivStatus, ivAction, ivPhotoRequired;
	private TextView tvName, tvUPC, tvAction;
	private PriceValueView viewPriceValue; 

    private View layoutAction, layoutFront, layoutPrice, backView; 

	public MissionPriceItemView(Context context) {	
		super(context);

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		vi.inflate(R.layout.item_mission_price, this);
			
		ivIcon = (ImageView)findViewById(R.id.iv_icon);
		ivStatus = (ImageView)findViewById(R.id.iv_status);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvUPC = (TextView)findViewById(R.id.tv_upc);
		layoutPrice = findViewById(R.id.layout_price);
		layoutAction = findViewById(R.id.layout_action); 
		tvAction = (TextView)findViewById(R.id.tv_action);
		ivAction = (ImageView)findViewById(R.id.iv_action);
		ivPhotoRequired = (ImageView)findViewById(R.id.iv_photo_required);
		viewPriceValue = (PriceValueView)findViewById(R.id.view_price_value);
		layoutFront = findViewById(R.id.item_list_front);
		backView = findViewById(R.id.item_list_back);
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public boolean isNeedsFix() {
		return needsFix;
	}

	public void setNeedsFix(boolean needsFix) {
		this.needsFix = needsFix;
	}

	public OnClickListener getUpdatePriceClickListener() {
		return updatePriceClickListener;
	}

	public void setUpdatePriceClickListener(OnClickListener updatePriceClickListener) {
		this.updatePriceClickListener = updatePriceClickListener;
	}

	public boolean isLastInGroup() {
		return lastInGroup;
	}

	public void setLastInGroup(boolean lastInGroup) {
		this.lastInGroup = lastInGroup;
	} 
	
	public void setBackViewClickListener(OnClickListener clickListener){
		backView.setOnClickListener(clickListener);
	}

	public void configure(){ 

		price.displayImage(ivIcon);

		tvName.setText(price.getProductName());

		layoutPrice.setOnClickListener(updatePriceClickListener); 

		// Starts from the lowest price. For an updated price it becomes the smallest positive
		// value among lowest, loyalty and promo. For example, lowest 5.00, loyalty 4.50 and promo
		// 0 give 4.50.
		float bestPrice = price.getLowestPrice();            

		if (price.isUpdated()){
	        // Float.MAX_VALUE marks "no candidate yet". If none of the three values is positive,
	        // valueCompare stays at MAX_VALUE and bestPrice keeps the lowest price.
	        float valueCompare = (price.getLowestPrice() > 0 && price.getLowestPrice() < Float.MAX_VALUE) ? price.getLowestPrice() : Float.MAX_VALUE;
	        if (price.getLoyaltyPrice() > 0 && price.getLoyaltyPrice() < valueCompare)
	                valueCompare = price.getLoyaltyPrice();
	        if (price.getPromoPrice() > 0 && price.getPromoPrice() < valueCompare)
	                valueCompare = price.getPromoPrice();
	        if (valueCompare < Float.MAX_VALUE)
	            bestPrice = valueCompare;
		}
		
        //if lowest price is 0.00 but highest price is > 0.00, we set best price as highest price
        if (bestPrice==0 && price.getHighestPrice()>0)
            bestPrice = price.getHighestPrice();
        
		viewPriceValue.setPriceValue(bestPrice);
		viewPriceValue.setCurrencySymbol(price.getStore().getCurrency().getSymbol());

		if (price.getUpc()!=null && price.getUpc().length() >0){
			tvUPC.setVisibility(View.VISIBLE);
			tvUPC.setText(price.getUpc());
			tvUPC.setTextIsSelectable(true);
		} else {
			// INVISIBLE rather than GONE keeps the UPC line's space, so rows without a UPC keep
			// the same height.
			tvUPC.setVisibility(View.INVISIBLE);
		}

		//default
		tvAction.setText(getContext().getString(R.string.update).toUpperCase());
		ivAction.setImageResource(R.drawable.icon_mission_update);
		layoutAction.setBackgroundResource(R.color.light_blue);
		ivStatus.setVisibility(View.GONE);        

		// needsFix takes precedence over isUpdated, so an updated price flagged for fixing still
		// shows the orange fix badge.
		if (needsFix){
			tvAction.setText(R.string.fix);
			ivAction.setImageResource(R.drawable.icon_mission_fix);
			layoutAction.setBackgroundResource(R.color.orange);                
		} else if (price.isUpdated()){
			tvAction.setText(R.string.updated);
			ivAction.setImageResource(R.drawable.icon_mission_updated);
			layoutAction.setBackgroundResource(R.color.green);
		} 

		// Skipped takes precedence over replacement when both flags are set.
		if (price.isSkipped()){
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.icon_mission_item_skip);
		} else if (price.isReplacement()){
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.icon_mission_item_swapped);	
		} else {
			ivStatus.setVisibility(View.GONE);
		}
		
		if (lastInGroup){
			layoutFront.setBackgroundResource(R.drawable.item_bg_shadow_white_bottom);			
		} else {
			layoutFront.setBackgroundResource(R.drawable.item_bg_shadow_white_leftright);
		}
		
		if (price.isPhotoRequired()){
			ivPhotoRequired.setVisibility(View.VISIBLE);
			
			// Full opacity while no local image path exists; half opacity once a local image path
			// is set.
			if (price.getImagePathLocal()==null){
				ViewCompat.setAlpha(ivPhotoRequired, 1);
			} else {
				ViewCompat.setAlpha(ivPhotoRequired, 0.5f);
			}
			
		} else {
			ivPhotoRequired.setVisibility(View.GONE);
		} 
		
	}  

	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		layoutFront.setOnClickListener(clickListener);
	}
}
