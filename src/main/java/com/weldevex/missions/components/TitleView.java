/*
 * A title row view that inflates its own layout, showing a title text and a close icon, while an
 * extra button starts hidden. Clicks on the close icon are forwarded to the registered listener
 * with the TitleView itself as the view, and are dropped while none is set. Callers reach the
 * hidden button through getButton.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;

public class TitleView extends LinearLayout {
	private TextView tvTitle;
	private ImageView ivClose;
	private OnClickListener closeClickListener;
	private Button button;

	public TitleView(Context context) {
		super(context);
		init();
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation happens even in edit mode, but child fields are bound only outside it and stay
		// null in the editor.
		inflater.inflate(R.layout.view_title, this);

		if (!isInEditMode()) {
			tvTitle = (TextView) findViewById(R.id.view_title_tv_title);
			ivClose = (ImageView) findViewById(R.id.view_title_iv_close);
			ivClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (closeClickListener != null) {
						closeClickListener.onClick(TitleView.this);
					}
				}
			});
			button = (Button) findViewById(R.id.view_title_button);
			// The button starts gone; only a caller using getButton can show it.
			button.setVisibility(View.GONE);
		}
	}

	public OnClickListener getCloseClickListener() {
		return closeClickListener;
	}

	public void setCloseClickListener(OnClickListener closeClickListener) {
		this.closeClickListener = closeClickListener;
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public String getTitle() {
		return tvTitle.getText().toString();
	}

	public Button getButton() {
		return button;
	}
}
