/*
 * Hosts bottom-docked input panels (a numeric keyboard, wheel pickers and a next button) in an
 * inflated root LinearLayout beside a content frame, showing one panel at a time. Panels slide by
 * animating their bottom margin between minus their height in pixels and 0, where 0 means fully
 * shown. showControl first hides every other panel, and hideControl records each running hide
 * animator in hideAnimators so a later showControl can cancel it before it sets the view GONE. The
 * keyboard and wheel container are built on first use and then reused. The keyboard can be dragged
 * down and snaps hidden or back on release.
 */
package com.weldevex.missions.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.weldevex.missions.R;
import com.weldevex.missions.components.NumericKeyboardView;
import com.weldevex.missions.utils.MyUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SSControlsLayout extends LinearLayout {		
	/**
	 * In dp; showControl converts it with MyUtils.dpToPx, so the wheel panel's pixel height
	 * depends on screen density.
	 */
	private static final int WHEEL_HEIGHT = 150;
	public static final int DEFAULT_NEXT_BUTTON_TEXT_ID = R.string.next;
	public static final int DEFAULT_DONE_BUTTON_TEXT_ID = R.string.done;	
	private LinearLayout layoutRoot;
	private FrameLayout layoutContent;
	private NumericKeyboardView numericKeyboardView;
	private Button btnNext;
	/**
	 * Text that showControl gives the next button; setNextButtonText changes it, but
	 * showNextButton(OnClickListener) ignores it and uses the resource default.
	 */
	private String nextButtonText;
	/**
	 * Applied when the keyboard is first created and whenever setNumericKeyboardNextButtonText is
	 * called.
	 */
	private String numericKeyboardNextButtonText;
	/**
	 * Raw Y of the last drag move; 0 means no move since the last ACTION_UP, so the first move
	 * only records a position.
	 */
	private int keyboardLastY = 0;
	private LinearLayout layoutWheels; 
	/**
	 * Maps a view to its running hide animator; the end listener sets the view GONE only while
	 * this map still holds that same animator.
	 */
	private final Map<View, ValueAnimator> hideAnimators = new HashMap<View, ValueAnimator>();
	
	public SSControlsLayout(Context context) {
		super(context);
		init();
	}	
	
	public SSControlsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();	
	}

	public SSControlsLayout(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init();	
	}
	
	/**
	 * Both button texts start as the default next string. The root and content lookups must
	 * succeed, because hideControls and the next-button insert use them.
	 */
	private void init() {
		nextButtonText = getContext().getString(DEFAULT_NEXT_BUTTON_TEXT_ID);	
		numericKeyboardNextButtonText = getContext().getString(DEFAULT_NEXT_BUTTON_TEXT_ID);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_ss_controls, this);
		layoutRoot = (LinearLayout) findViewById(R.id.layout_ss_controls_root);
		layoutContent = (FrameLayout) findViewById(R.id.layout_ss_controls_content);		
	}

	public FrameLayout getLayoutContent() {
		return layoutContent;
	}

	/**
	 * Changes which child hideControls skips; the given frame is not added to the layout.
	 */
	public void setLayoutContent(FrameLayout layoutContent) {
		this.layoutContent = layoutContent;
	}

	private int getViewBottomMargin(View v) {
		// Casts to LinearLayout params, so the view must be a child of a LinearLayout such as
		// layoutRoot.
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		return p.bottomMargin;
	}

	private void setViewBottomMargin(View v, int px) {
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		p.bottomMargin = px;
		// Re-setting the params requests a layout pass, so the new margin is applied.
		v.setLayoutParams(p);
	}
	
	public boolean hideControls(boolean animate) {
		return hideControls(animate, null);
	}
	
	/**
	 * Returns true if at least one visible panel started hiding. Each hideControl call also hides
	 * the next button.
	 */
	public boolean hideControls(boolean animate, View exceptControl) {
		boolean result = false;
		for (int i = 0; i < layoutRoot.getChildCount(); i++) {			
			View view = layoutRoot.getChildAt(i);
			if (view == layoutContent || view == exceptControl || view == btnNext) {
				continue;
			}			
			if (hideControl(view, animate)) {
				result = true;
			}			
		}
		return result;
	}
	
	public void showControl(View view, int heightDp) {
		showControl(view, heightDp, false, null);
	}
	
	public void showNextButton(OnClickListener onNextClickListener) {
		showNextButton(getContext().getString(DEFAULT_NEXT_BUTTON_TEXT_ID), onNextClickListener);
	}
	
	public void showNextButton(String nextButtonText, OnClickListener onNextClickListener) {
		// The button is created once and inserted at index 1 of the root. Later calls only change
		// its text, visibility and listener.
		if (btnNext == null) {
			btnNext = new Button(getContext());		
			btnNext.setTextColor(Color.WHITE);
			btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btnNext.setBackgroundResource(R.color.lighter_blue);
			btnNext.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, MyUtils.dpToPx(getContext(), 40)));	
			layoutRoot.addView(btnNext, 1);
		}
		btnNext.setText(nextButtonText);
		btnNext.setVisibility(VISIBLE);
		btnNext.setOnClickListener(onNextClickListener);
	}
	
	public void hideNextButton() {
		if (btnNext != null) {
			btnNext.setVisibility(GONE);
		}
	}
	
	/**
	 * Adds the view on first use, hides the other controls, then slides the view in if it is GONE
	 * or not fully shown. A view that is already fully shown is left where it is. Example: heightDp 180 at density 2
	 * starts the margin at -360 px and animates it to 0 over 200 ms.
	 */
	public void showControl(final View view, int heightDp, boolean showNextButton, OnClickListener onNextClickListener) {	
		// A view that is already attached keeps its first height, so a different heightDp later
		// only changes the start margin used when the view is GONE.
		if (view.getParent() == null) {
			layoutRoot.addView(view, LayoutParams.MATCH_PARENT, MyUtils.dpToPx(getContext(), heightDp));		
		}
		// This also hides the next button through hideControl, so the show-or-hide decision below
		// must come after it.
		hideControls(true, view);
	    if (showNextButton) {
	    	showNextButton(nextButtonText, onNextClickListener);
	    } else {
	    	hideNextButton();
	    }
		// The animator is removed before cancel so the end callback that cancel triggers finds no
		// match and leaves the view visible.
		ValueAnimator hideAnim = hideAnimators.remove(view);
		if (hideAnim != null) {
			hideAnim.cancel();
		}
		// This covers a GONE view, or a visible one stopped mid-slide. For example, a hide
		// cancelled at -100 px animates from -100 back to 0.
		if (view.getVisibility() == GONE || getViewBottomMargin(view) != 0) {		
			int originMargin;
			if (view.getVisibility() == VISIBLE) {
				originMargin = getViewBottomMargin(view);
			} else {
				// A GONE view starts fully out, at minus its height in pixels.
				originMargin = -MyUtils.dpToPx(getContext(), heightDp);
				setViewBottomMargin(view, originMargin);
			}
			view.setVisibility(VISIBLE);	
			ValueAnimator anim =  ValueAnimator.ofInt(originMargin, 0);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer value = (Integer) animation.getAnimatedValue();
					setViewBottomMargin(view, value);
				}
			});
			anim.setDuration(200);
			anim.start();	
		}
		
	}

	/**
	 * Returns false for a null or non-visible view. Without animation the view is set GONE at once
	 * and its margin is left as it was.
	 */
	public boolean hideControl(final View view, boolean animate) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		hideNextButton();
		if (animate) {
			// Uses the measured pixel height. For example, a 360 px tall keyboard slides from
			// margin 0 to -360 over 200 ms.
			final ValueAnimator anim =  ValueAnimator.ofInt(getViewBottomMargin(view), -view.getHeight());
			// Registering makes this the animator whose end may set the view GONE, replacing any
			// earlier entry for the view.
			hideAnimators.put(view, anim);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer value = (Integer) animation.getAnimatedValue();
					setViewBottomMargin(view, value);
				}
			});
			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {				
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// If showControl has removed or replaced the entry, the view stays VISIBLE.
					if (hideAnimators.get(view) == animation) {
						hideAnimators.remove(view);
						view.setVisibility(GONE);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			anim.setDuration(200);
			anim.start();		
		} else {
			view.setVisibility(GONE);
		}
		return true;
	}

	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, OnClickListener onNextClickListener) {
		showNumericKeyboard(tv, showLessMoreKeys, onChangeListener, onNextClickListener, true);
	}
	
	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, OnClickListener onNextClickListener, boolean showDone) {
		showNumericKeyboard(tv, showLessMoreKeys, onChangeListener, onNextClickListener, showDone, 0);
	}

	/**
	 * The keyboard is created once. Its change and next listeners are replaced on every call, and
	 * then it slides in at 180 dp.
	 */
	public void showNumericKeyboard(TextView tv, boolean showLessMoreKeys, NumericKeyboardView.OnChangeListener onChangeListener, OnClickListener onNextClickListener, boolean showDone, int displayUnit) {
		if (numericKeyboardView == null) {
			numericKeyboardView = new NumericKeyboardView(getContext());
			// Because the keyboard starts GONE, the first showControl places it at -height before
			// sliding it in.
			numericKeyboardView.setVisibility(GONE);
			numericKeyboardView.setNextButtonText(numericKeyboardNextButtonText);
			numericKeyboardView.setOnDragTouchListener(new NumericKeyboardView.OnDragTouchListener() {				
				@Override
				public boolean onDragTouch(MotionEvent event) {
					return keyboardDragTouch(event);
				}
			});
		}
		numericKeyboardView.setOnChangeListener(onChangeListener);
		numericKeyboardView.setOnNextClickListener(onNextClickListener);
		numericKeyboardView.startEditing(tv, showLessMoreKeys, showDone, displayUnit);
		showControl(numericKeyboardView, 180);
	}
	
	public void hideNumericKeyboard(boolean animate) {
		hideControl(numericKeyboardView, animate);
	}
	
	/**
	 * Describes one wheel: its labels, the starting index and the listener added to the wheel.
	 */
	public static class WheelDescriptor {
		public String[] items;
		public int selectedIndex;
		public OnWheelChangedListener onWheelChangedListener;
	}
	
	public void showWheel(String[] items, int selectedIndex, OnWheelChangedListener onWheelChangedListener, OnClickListener onNextClickListener) {
		WheelDescriptor descriptor = new WheelDescriptor();
		descriptor.items = items;
		descriptor.selectedIndex = selectedIndex;
		descriptor.onWheelChangedListener = onWheelChangedListener;
		showWheel(onNextClickListener, descriptor);
	}	
	
	/**
	 * The container is reused, but its wheels are rebuilt on each call. Weight 1 with zero width
	 * gives every wheel an equal share of the row.
	 */
	public void showWheel(OnClickListener onNextClickListener, WheelDescriptor... descriptors) {
		if (layoutWheels == null) {
			layoutWheels = new LinearLayout(getContext());
			layoutWheels.setOrientation(HORIZONTAL);
			layoutWheels.setVisibility(GONE);
		}
		layoutWheels.removeAllViews();
		for (WheelDescriptor descriptor : descriptors) {
			WheelView view = new WheelView(getContext());
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
					getContext(), descriptor.items);
			adapter.setTextColor(getResources().getColor(R.color.dark_gray));
			view.setViewAdapter(adapter);
			view.setCurrentItem(descriptor.selectedIndex);	
			view.addChangingListener(descriptor.onWheelChangedListener);
			LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			layoutWheels.addView(view, params);
		}
		// The next button is shown only when a next listener is given.
		showControl(layoutWheels, WHEEL_HEIGHT, onNextClickListener != null, onNextClickListener);		
	}

	/**
	 * Returns silently if no wheels exist or the index has no child. The current index is read
	 * before the adapter swap and set again afterwards.
	 */
	public void updateWheelItems(int wheelIndex, String[] items) {
		if (layoutWheels == null || layoutWheels.getChildAt(wheelIndex) == null) {
			return;
		}
		WheelView view = (WheelView) layoutWheels.getChildAt(wheelIndex);
		int selectedIndex = view.getCurrentItem();
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				getContext(), items);
		adapter.setTextColor(getResources().getColor(R.color.dark_gray));
		view.setViewAdapter(adapter);
		view.setCurrentItem(selectedIndex);	
	}
	
	public void hideWheel(boolean animate) {
		hideControl(layoutWheels, animate);
	}
	
	/**
	 * Drag handler for the keyboard. ACTION_DOWN and ACTION_MOVE are consumed, ACTION_UP snaps the
	 * keyboard, and any other action returns false.
	 */
	private boolean keyboardDragTouch(MotionEvent event) {
		int y = (int) event.getRawY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (keyboardLastY != 0) {
				int deltaY = y - keyboardLastY;
				// Moving the finger down lowers the margin. For example, going from Y 500 to 530
				// takes margin 0 to -30, clamped to the range -180 to 0.
				int newMargin = getViewBottomMargin(numericKeyboardView) - deltaY; 
				if (newMargin < -180) {
					newMargin = -180;
				} else if (newMargin > 0) {
					newMargin = 0;
				}
				setViewBottomMargin(numericKeyboardView, newMargin);
			}
			keyboardLastY = y;
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// For example, release at margin -120 gives 120, which is over 90, so the keyboard
			// hides; release at -60 slides it back to 0.
			int diffY = Math.abs(getViewBottomMargin(numericKeyboardView));
			if (diffY > 90) {
				hideNumericKeyboard(true);
			} else {
				// The margin is not 0 here, so showControl animates it from its current value back
				// to 0.
				showControl(numericKeyboardView, 180);
			}
			keyboardLastY = 0;
			return true;	
		}
		return false;
	}

	/**
	 * Updates both the stored text that showControl uses and any button already created.
	 */
	public void setNextButtonText(String nextButtonText) {
		this.nextButtonText = nextButtonText;
		if (btnNext != null) {
			btnNext.setText(nextButtonText);
		}
	}
	
	public void setNumericKeyboardNextButtonText(String nextButtonText) {
		this.numericKeyboardNextButtonText = nextButtonText;
		if (numericKeyboardView != null) {
			numericKeyboardView.setNextButtonText(nextButtonText);
		}
	}
	
}
