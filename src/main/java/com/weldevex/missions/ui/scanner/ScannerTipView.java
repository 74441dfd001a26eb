/*
 * Animated tip overlay for the scanner screen. init hides three arrows, and startAnimations then
 * slides them in one after another, green from the right, red from the left and blue from the
 * right, before animating the header.
 */
package com.weldevex.missions.ui.scanner;

import android.content.Context;
import android.view.View;

import com.weldevex.missions.R;
import com.weldevex.missions.ui.TipView;

public class ScannerTipView extends TipView {
	private View	viewGreenArrow	= findViewById(R.id.layout_green_arrow);
	private View	viewRedArrow		= findViewById(R.id.layout_red_arrow);
	private View	viewBlueArrow		= findViewById(R.id.layout_blue_arrow);

	public ScannerTipView(Context context) {
		super(context, R.layout.view_tip_scanner);
	}

	@Override
	protected void init() {
		super.init();

		viewGreenArrow.setVisibility(View.INVISIBLE);
		viewRedArrow.setVisibility(View.INVISIBLE);
		viewBlueArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void startAnimations() {
		super.startAnimations();

		// Each arrow starts in the previous one's end callback, so the arrows appear in sequence
		// and animateHeader runs only after all three.
		animateFromRight(viewGreenArrow, new AnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				animateFromLeft(viewRedArrow, new AnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						animateFromRight(viewBlueArrow, new AnimationEndListener() {
							@Override
							public void onAnimationEnd() {
								animateHeader();
							}
						});
					}
				});
			}
		});
	}
}
