/*
 * Swaps a placeholder loading view into a layout in place of a given view, and swaps it back
 * later. show first undoes any earlier swap under the same parent. It then inserts a new
 * LoadingView at the target's index with the target's layout params and hides the target. hide
 * finds the placeholder by its shared tag, removes it and makes the target visible again.
 */
package com.weldevex.missions.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.utils.MyUtils;

public class LoadingView extends LinearLayout {

	/**
	 * Shared tag that hide searches for; the first tagged view in the parent's subtree is the one
	 * removed.
	 */
	private static final String LOADING_VIEW_TAG = "loading_view";

	public static LoadingView show(Context context, View viewToReplace) {
		return show(context, viewToReplace, false, null, 0);
	}

	public static LoadingView show(Context context, View viewToReplace, boolean show_at_top, String loading_text, int clear_background) {
		if (viewToReplace != null) {
			// Clears an earlier placeholder so repeated calls leave one placeholder per parent.
			LoadingView.hide(viewToReplace);

			LoadingView newView = new LoadingView(context, show_at_top, loading_text, clear_background);

			newView.setLayoutParams(viewToReplace.getLayoutParams());
			newView.setTag(LOADING_VIEW_TAG);

			viewToReplace.setVisibility(GONE);

			ViewGroup parent = (ViewGroup) viewToReplace.getParent();
			// Without a parent the target is still hidden, and the returned view is not attached
			// anywhere.
			if (parent != null) {
				parent.addView(newView, parent.indexOfChild(viewToReplace));
			}

			return newView;
		}
		return null;
	}

	public static void hide(View viewToReplace) {
		if (viewToReplace != null) {
			ViewGroup parent = (ViewGroup) viewToReplace.getParent();
			if (parent != null) {
				View loadingView = parent.findViewWithTag(LOADING_VIEW_TAG);
				if (loadingView != null) {
					parent.removeView(loadingView);
				}
			}

			viewToReplace.setVisibility(VISIBLE);
		}
	}

	public LoadingView(Context context, boolean show_at_top, String loading_text, int clear_background) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loading_view, this);

		// Any nonzero value acts as a flag that makes the panel transparent.
		if (clear_background != 0) {
			LinearLayout front = (LinearLayout) view.findViewById(R.id.item_list_front);
			front.setBackgroundColor(Color.TRANSPARENT);
		}

		if (show_at_top) {
			setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			setPadding(0, MyUtils.dpToPx(context, 30f), 0, 0);
		} else {
			setGravity(Gravity.CENTER);
			setPadding(0, 0, 0, 0);
		}

		TextView tv_loading = (TextView) this.findViewById(R.id.tv_loading);

		if (loading_text != null && loading_text.length() > 0) {
			tv_loading.setText(loading_text);
			tv_loading.setVisibility(View.VISIBLE);
		} else {
			tv_loading.setVisibility(View.GONE);
		}
	}
}
