package com.weldevex.missions.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;

/**
 * View class for a single settings item menu ("Contact us", "Terms", "Privacy policy" etc.)
 *  - layoutOld - left old layout with icon and title
 *  - ivArrow - right arrow, for standard menu items
 *  - layoutSwitch - right switch, for the special menu item with a switch
 *  - layoutPassword - password layout
 *  - etCurrentPassword,etNewPassword,etConfirmNewPassword - actual password fields
 *
 */
public class SettingsItemView extends LinearLayout {
	/**
	 * Fields are package-private so SettingsFragment's adapter can set them directly on each bind.
	 */
	LinearLayout layoutOld;
	TextView tvTitle;
	TextView tvDesc;
	ImageView ivArrow;

	FrameLayout layoutSwitch;
	CompoundButton switchButton;

	LinearLayout layoutPassword;
	EditText etCurrentPassword;
	EditText etNewPassword;
	EditText etConfirmNewPassword;

	public SettingsItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root makes the item layout's views children of this
		// LinearLayout. That is why findViewById below can reach them.
		inflater.inflate(R.layout.item_settings, this);
		
		layoutOld = (LinearLayout) findViewById(R.id.layout_old);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDesc = (TextView) findViewById(R.id.tv_desc);
		ivArrow = (ImageView) findViewById(R.id.iv_arrow);

		layoutSwitch = (FrameLayout) findViewById(R.id.layout_switch);
		// The switch is built in code rather than in the layout. Each row has one switch, and it
		// is reused across binds.
		switchButton = MyUtils.createSwitch(context);
		layoutSwitch.addView(switchButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

	}
}
