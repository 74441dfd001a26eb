/*
 * An image view used as a two-state toggle: each click flips the checked flag, shows the on or off
 * image and then notifies the listener. setChecked changes the state and image without notifying,
 * so only clicks reach the listener. Both resource ids stay 0 until setResources is called.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SSSwitch extends ImageView {
	private boolean checked = false;

	private int onResId, offResId;

	private OnCheckedChangeListener onCheckedChangeListener;

	public SSSwitch(Context context) {
		super(context);
		init();
	}

	public SSSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SSSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// State and image are updated before the listener runs, so it receives the new
				// value.
				setChecked(!checked);
				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChange(SSSwitch.this, checked);
				}
			}
		});
	}

	public void setResources(int onResId, int offResId) {
		this.onResId = onResId;
		this.offResId = offResId;
		// Refreshes at once so the image matches the current checked state.
		updateImage();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		updateImage();
	}

	private void updateImage() {
		if (checked) {
			setImageResource(onResId);
		} else {
			setImageResource(offResId);
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public OnCheckedChangeListener getOnCheckedChangeListener() {
		return onCheckedChangeListener;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChange(SSSwitch view, boolean isChecked);
	}
}
