/*
 * Overlay tip, inflated from a given layout and added to the activity's layout_root
 * RelativeLayout, that fades in after a delay and fades out on close. showIfEnabled skips it when
 * a preference keyed by the concrete class name is true, or when a tip already showed in this
 * process and debug is off. Ticking the don't-show control and then closing saves that preference.
 * Subclasses override startAnimations, which runs after the fade-in, and can use helpers that
 * place views by rewriting RelativeLayout margins.
 */
package com.weldevex.missions.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;
import com.nineoldandroids.animation.ValueAnimator;

public class TipView extends RelativeLayout {

	public interface AnimationEndListener {
		void onAnimationEnd();
	}

	/**
	 * Static, so it is shared by all TipView instances and subclasses; it is set when a tip begins
	 * fading in.
	 */
	private static boolean tipShownInThisRun;
	private RelativeLayout parent;
	private ImageView ivTick;
	private View layoutDontShow;
	private View ivClose;

	public TipView(Context context, int layoutResId) {
		super(context);

		// Clipping is off so views the slide helpers place outside the bounds are still drawn.
		setClipChildren(false);
		setClipToPadding(false);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResId, this);

		// With a non-Activity context, parent stays null, and showIfEnabled and close then fail on
		// it.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			parent = (RelativeLayout) activity
					.findViewById(R.id.layout_root);
		}

		ivTick = (ImageView) findViewById(R.id.iv_tip_tick);
		layoutDontShow = findViewById(R.id.layout_tip_dont_show);
		layoutDontShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivTick.getVisibility() == View.VISIBLE) {
					ivTick.setVisibility(View.INVISIBLE);
				} else {
					ivTick.setVisibility(View.VISIBLE);
				}
			}
		});

		ivClose = findViewById(R.id.iv_tip_close);
		ivClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivTick.getVisibility() == View.VISIBLE) {
					// Keyed by the runtime class name, so each subclass stores its own don't-show
					// flag.
					Config.savePreference(getContext(), TipView.this.getClass().getName(),
							true);
				}
				close();
			}
		});

		// Starting GONE lets showIfEnabled pass its visibility check; animateShowView makes the
		// tip visible.
		this.setVisibility(View.GONE);
	}

	public void close() {
		// Fades out over 200 ms, then detaches from parent; a tip that is not visible is left
		// untouched.
		if (getVisibility() == View.VISIBLE) {
			AlphaAnimation alphaChange = new AlphaAnimation(1, 0);
			alphaChange.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.GONE);
					parent.removeView(TipView.this);
				}
			});
			alphaChange.setDuration(200);
			startAnimation(alphaChange);
		}
	}

	/**
	 * Hides the header controls before showing; animateHeader fades them back in.
	 */
	protected void init() {
		layoutDontShow.setVisibility(INVISIBLE);
		ivClose.setVisibility(INVISIBLE);
	}

	public void showIfEnabled() {
		if (getVisibility() != View.VISIBLE) {
			SharedPreferences prefs = Config.getPreferences(getContext());
			if (prefs.getBoolean(getClass().getName(), false)) {
				return;
			}
			if (tipShownInThisRun && !Config.isDebug(getContext())) {
				return;
			}
			init();

			this.parent.addView(this, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			// A 750 ms delay plus a 750 ms fade means startAnimations runs about 1.5 s after this
			// call.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					animateShowView(TipView.this,
							new AnimationEndListener() {

								@Override
								public void onAnimationEnd() {
									startAnimations();
								}
							});
					tipShownInThisRun = true;
				}
			}, 750);
		}
	}

	protected void animateShowView(View view) {
		animateShowView(view, null);
	}

	protected void animateShowView(final View view, final AnimationEndListener listener) {
		AlphaAnimation alphaChange = new AlphaAnimation(0, 1);
		alphaChange.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
		alphaChange.setDuration(750);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(alphaChange);
	}

	protected void animateFromBottom(final View view, final AnimationEndListener listener) {
		// Reads the view's laid-out bounds, so the view must be measured first. For example, with
		// screen height 1920 and top 400, the top margin animates from 1920 to 400 over 750 ms.
		int top = MyUtils.getScreenHeight(getContext());
		final int finalTop = view.getTop();
		final int width = view.getWidth();
		final int height = view.getHeight();
		final int left = view.getLeft();
		setViewPosition(view, left, top, width, height);
		view.setVisibility(View.VISIBLE);
		ValueAnimator anim = ValueAnimator.ofInt(top, finalTop);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				setViewPosition(view, view.getLeft(), value, width, height);
				// The animator's last frame equals the end value, so the listener fires once, on
				// the final update.
				if (value == finalTop && listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
		anim.setDuration(750);
		anim.start();
	}

	protected void animateFromLeft(final View view, final AnimationEndListener listener) {
		animateFromLeftRight(true, view, listener);	
	}
	
	protected void animateFromRight(final View view, final AnimationEndListener listener) {
		animateFromLeftRight(false, view, listener);	
	}
	
	private void animateFromLeftRight(boolean isLeft, final View view, final AnimationEndListener listener) {
		// Starts one view-width off the left edge, or at the screen width when sliding from the
		// right.
		int left = -view.getWidth();
		if (!isLeft) {
			left = MyUtils.getScreenWidth(getContext());
		}
		final int finalLeft = view.getLeft();
		final int width = view.getWidth();
		final int height = view.getHeight();
		final int top = view.getTop();
		setViewPosition(view, left, top, width, height);
		view.setVisibility(View.VISIBLE);
		ValueAnimator anim = ValueAnimator.ofInt(left, finalLeft);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				setViewPosition(view, value, view.getTop(), width, height);
				if (value == finalLeft && listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
		anim.setDuration(750);
		anim.start();
	}

	protected void animateHeader() {
		animateShowView(ivClose);
		animateShowView(layoutDontShow);
	}

	/**
	 * Replaces the params with new ones that have only left and top margins, so any alignment
	 * rules the view had are discarded.
	 */
	protected void setViewPosition(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.setMargins(left, top, 0, 0);
		view.setLayoutParams(params);
	}

	/**
	 * Hook run after the tip's fade-in; the base does nothing.
	 */
	protected void startAnimations() {
	}
}
