/*
 * A header view that inflates item_mission_price_subcategory and shows a GroupCategory's name. Set
 * the category, then call configure, which dereferences it without a null check.
 */
package com.weldevex.missions.ui.prices;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.model.entity.GroupCategory;

public class PriceSubcategoryView extends FrameLayout {

	private TextView tvSubcategory;

	private GroupCategory groupCategory;

	public PriceSubcategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PriceSubcategoryView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PriceSubcategoryView(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.item_mission_price_subcategory, this);

		tvSubcategory = (TextView) findViewById(R.id.tv_subcategory);
	}

	public GroupCategory getGroupCategory() {
		return groupCategory;
	}

	public void setGroupCategory(GroupCategory groupCategory) {
		this.groupCategory = groupCategory;
	}

	/**
	 * Reads the name only at call time, so later changes to the category appear only after another
	 * configure.
	 */
	public void configure() {
		tvSubcategory.setText(groupCategory.getName());
	}

}
