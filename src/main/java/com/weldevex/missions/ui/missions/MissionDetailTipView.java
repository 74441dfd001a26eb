/*
 * Tip overlay for the mission detail screen that inflates its own tip layout and adds a header
 * animation after the base animations.
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;

import com.weldevex.missions.R;
import com.weldevex.missions.ui.TipView;

public class MissionDetailTipView extends TipView{

	public MissionDetailTipView(Context context) {
		super(context, R.layout.view_tip_mission_detail);
	}
	
	@Override
	protected void startAnimations() {
		super.startAnimations();
		animateHeader();
	}

}
