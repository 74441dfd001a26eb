/*
 * A title bar view that inflates its own layout and switches between two modes: title mode shows
 * the left icon, the title text and a row of action items, while search mode shows an
 * auto-complete field and a cancel label. init binds the child views, starts the network status
 * view and leaves the bar in title mode with an empty title; close stops that status view again.
 * showSearch and hideSearch swap the modes either at once or by chaining two 100 ms alpha
 * animations, where one group fades out fully before the other fades in. Text and image action
 * items are both built here and placed through addActionView.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.NetworkStatusView;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.ViewHelper;

/**
 * 自定义ActionBar，用于title区导航操作
 * 
 */
public class SSActionBar extends LinearLayout {
	/**
	 * Only used as the target of setColor, so the color fills the inflated root rather than this
	 * LinearLayout.
	 */
	private View rootLayout;
	private ImageView ivLeft;
	private TextView tvTitle;
	private LinearLayout layoutActions;

	/**
	 * Invoked with the action bar itself as the clicked view, not the title TextView.
	 */
	private OnClickListener titleClickListener;
	/**
	 * Also set directly on ivLeft, so this listener receives the ImageView as its view argument.
	 */
	private OnClickListener leftClickListener;

	private AutoCompleteTextView editSearch;
	private TextView tvSearchCancel;

	private NetworkStatusView networkStatusView;

	public SSActionBar(Context context) {
		super(context);
		init();
	}

	public SSActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// In the layout editor nothing is inflated and every child field stays null.
		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_action_bar, this);

			rootLayout = findViewById(R.id.layout_action_bar_root);
			ivLeft = (ImageView) findViewById(R.id.iv_left);
			tvTitle = (TextView) findViewById(R.id.tv_title);
			// Clicks are forwarded only while a listener is set, and otherwise ignored.
			tvTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (titleClickListener != null) {
						titleClickListener.onClick(SSActionBar.this);
					}
				}
			});
			if (Config.isDebug(getContext())) {
				// Long-pressing the title in debug builds simulates a MENU key press
				tvTitle.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						BaseInputConnection inputConnection = new BaseInputConnection(SSActionBar.this, true);
						KeyEvent menuDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
						KeyEvent menuUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
						inputConnection.sendKeyEvent(menuDown);
						inputConnection.sendKeyEvent(menuUp);
						// Reports the long click as not consumed after both key events have been
						// sent.
						return false;
					}
				});
			}
			layoutActions = (LinearLayout) findViewById(R.id.layout_actions);

			editSearch = (AutoCompleteTextView) findViewById(R.id.edit_search);
			// Gives the search field a white rounded background in code, before any search mode is
			// shown.
			MyUtils.setViewBackgroundDrawable(editSearch, MyUtils.getRoundedBackground(getContext(), Color.WHITE, 3, 3, 3, 3));
			tvSearchCancel = (TextView) findViewById(R.id.tv_search_cancel);
			tvSearchCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel always leaves search mode with the animated transition.
					hideSearch(true);
				}
			});

			networkStatusView = (NetworkStatusView) findViewById(R.id.view_network_status);
			// Updates run from construction until close calls stopUpdate.
			networkStatusView.startUpdate();

			setTitle("");
			// Forces title mode without animation; if the field is already gone, the early return
			// in hideSearch makes this a no-op.
			hideSearch(false);
		}
	}

	public void close() {
		if (networkStatusView != null) {
			networkStatusView.stopUpdate();
		}
	}

	public OnClickListener getTitleClickListener() {
		return titleClickListener;
	}

	public void setTitleClickListener(OnClickListener titleClickListener) {
		this.titleClickListener = titleClickListener;
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public String getTitle() {
		return tvTitle.getText().toString();
	}

	public void setColor(int color) {
		rootLayout.setBackgroundColor(color);
	}

	public void setLeftIcon(int resId) {
		ivLeft.setImageResource(resId);
	}

	public void setLeftClickListener(OnClickListener leftClickListener) {
		this.leftClickListener = leftClickListener;
		ivLeft.setOnClickListener(leftClickListener);
	}

	public OnClickListener getLeftClickListener() {
		return leftClickListener;
	}

	/**
	 * 隐藏ActionBar
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * 显示ActionBar
	 */
	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * 清除所有ActionItem
	 */
	public void clearActionItems() {
		// Removes every view in the actions row, including ones added directly through
		// addActionView.
		layoutActions.removeAllViews();
	}

	/**
	 * 添加ActionView
	 * 
	 * @param view
	 */
	public void addActionView(View view) {
		// Each action takes its content width and the full bar height, with a 10 dp gap on its
		// right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.rightMargin = MyUtils.dpToPx(getContext(), 10);
		layoutActions.addView(view, params);
	}

	/**
	 * 添加ActionItem，文字
	 * 
	 * @param title
	 * @param clickListener
	 */
	public void addActionItem(String title, OnClickListener clickListener) {
		// Text item: 17 sp white centered text with 20 dp side padding over the item_bg
		// background.
		TextView textView = new TextView(getContext());
		textView.setText(title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		textView.setTextColor(Color.WHITE);
		textView.setOnClickListener(clickListener);
		textView.setBackgroundResource(R.drawable.item_bg);
		int tmpPadding = MyUtils.dpToPx(getContext(), 20);
		textView.setPadding(tmpPadding, 0, tmpPadding, 0);
		textView.setGravity(Gravity.CENTER);
		addActionView(textView);
	}

	/**
	 * 添加ActionItem
	 * 
	 * @param resId
	 * @param clickListener
	 */
	public void addActionItem(int resId, OnClickListener clickListener) {
		// Image item: the image is centered without scaling, with 10 dp side padding.
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(resId);
		imageView.setBackgroundResource(R.drawable.item_bg);
		imageView.setOnClickListener(clickListener);
		int tmpPadding = MyUtils.dpToPx(getContext(), 10);
		imageView.setPadding(tmpPadding, 0, tmpPadding, 0);
		imageView.setScaleType(ScaleType.CENTER);
		addActionView(imageView);
	}

	/**
	 * 显示搜索框
	 * 
	 * @param animate
	 */
	public void showSearch(boolean animate) {
		// Returning while the field is visible keeps repeated calls from restarting the
		// transition.
		if (editSearch.getVisibility() == View.VISIBLE) {
			return;
		}

		if (animate) {
			// Started only from fadeOutTitle's listener, so the search group fades in after the
			// title group is fully transparent.
			final ValueAnimator fadeInSearch = ValueAnimator.ofFloat(0, 1);
			fadeInSearch.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setAlpha(editSearch, value);
					ViewHelper.setAlpha(tvSearchCancel, value);
					// Focus and the keyboard are requested when the value reaches 1, the end value
					// of this fade.
					if (value == 1) {
						editSearch.requestFocus();
						MyUtils.showKeyboard(editSearch);
					}
				}
			});
			fadeInSearch.setDuration(100);

			final ValueAnimator fadeOutTitle = ValueAnimator.ofFloat(1, 0);
			fadeOutTitle.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setAlpha(ivLeft, value);
					ViewHelper.setAlpha(tvTitle, value);
					ViewHelper.setAlpha(layoutActions, value);
					// At value 0 the title group leaves the layout and the search group becomes
					// visible, just before its fade-in starts.
					if (value == 0) {
						ivLeft.setVisibility(View.GONE);
						tvTitle.setVisibility(View.GONE);
						layoutActions.setVisibility(View.GONE);
						editSearch.setVisibility(View.VISIBLE);
						tvSearchCancel.setVisibility(View.VISIBLE);
						fadeInSearch.start();
					}
				}
			});
			fadeOutTitle.setDuration(100);
			fadeOutTitle.start();
		} else {
			// The search alpha is reset to 1 here because an animated hideSearch leaves both
			// search views at alpha 0.
			ivLeft.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
			layoutActions.setVisibility(View.GONE);
			editSearch.setVisibility(View.VISIBLE);
			tvSearchCancel.setVisibility(View.VISIBLE);
			ViewHelper.setAlpha(editSearch, 1);
			ViewHelper.setAlpha(tvSearchCancel, 1);
		}
	}

	/**
	 * 隐藏搜索框
	 * 
	 * @param animate
	 */
	public void hideSearch(boolean animate) {
		// Returning while the field is gone makes repeated calls, including the one from init,
		// harmless.
		if (editSearch.getVisibility() == View.GONE) {
			return;
		}

		if (animate) {
			// Started only from fadeOutSearch's listener once the search group reaches alpha 0.
			final ValueAnimator fadeInTitle = ValueAnimator.ofFloat(0, 1);
			fadeInTitle.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setAlpha(ivLeft, value);
					ViewHelper.setAlpha(tvTitle, value);
					ViewHelper.setAlpha(layoutActions, value);
				}
			});
			fadeInTitle.setDuration(100);

			ValueAnimator fadeOutSearch = ValueAnimator.ofFloat(1, 0);
			fadeOutSearch.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					ViewHelper.setAlpha(editSearch, value);
					ViewHelper.setAlpha(tvSearchCancel, value);
					// At value 0 the search group leaves the layout and the title group becomes
					// visible before fading back in.
					if (value == 0) {
						editSearch.setVisibility(View.GONE);
						tvSearchCancel.setVisibility(View.GONE);
						ivLeft.setVisibility(View.VISIBLE);
						tvTitle.setVisibility(View.VISIBLE);
						layoutActions.setVisibility(View.VISIBLE);
						fadeInTitle.start();
					}
				}
			});
			fadeOutSearch.setDuration(100);
			fadeOutSearch.start();
		} else {
			// The alpha is reset because an animated showSearch leaves the icon, title and actions
			// at alpha 0.
			ViewHelper.setAlpha(ivLeft, 1);
			ViewHelper.setAlpha(tvTitle, 1);
			ViewHelper.setAlpha(layoutActions, 1);

			ivLeft.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			layoutActions.setVisibility(View.VISIBLE);
			editSearch.setVisibility(View.GONE);
			tvSearchCancel.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the search field itself; it is null when the bar was built in edit mode.
	 */
	public AutoCompleteTextView getSearchEdit() {
		return editSearch;
	}
}
