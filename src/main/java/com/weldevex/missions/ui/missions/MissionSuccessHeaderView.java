/*
 * Header view that shows how many price updates the user submitted, a progress bar with its
 * percentage, an optional extra block, and the user's credibility score. The setters only store
 * plain fields and touch no views. Nothing reaches the screen until configure() copies all stored
 * values into the child views, so callers set the values first and then call configure().
 */
package com.weldevex.missions.ui.missions;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldevex.missions.R;

public class MissionSuccessHeaderView extends LinearLayout {

	private TextView tvUpdatesCount;
	private View layoutFix;
	private ProgressBar progressBar;
	private TextView tvPercent;
	private TextView tvScore;
	
	private int updatesCount;
	private int totalCount;
	/**
	 * Read only by configure(). There it switches layoutFix between VISIBLE and GONE, so when
	 * hidden the block takes up no space.
	 */
	private boolean layoutFixVisible;
	private float credibilityScore;
	private float percentComplete;

	public MissionSuccessHeaderView(Context context) {
		super(context);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.item_mission_success_header, this);
		
		tvUpdatesCount = (TextView)findViewById(R.id.tv_updates_count);
		layoutFix = findViewById(R.id.layout_fix);
		
		progressBar = (ProgressBar)findViewById(R.id.progress);
		tvPercent = (TextView)findViewById(R.id.tv_percent);
		tvScore = (TextView)findViewById(R.id.tv_score);
		
		// Turns the progress bar a quarter turn counterclockwise, so its fill starts from a
		// different edge than the layout's default.
		progressBar.setRotation(-90);
	}
	
	public int getUpdatesCount() {
		return updatesCount;
	}

	public void setUpdatesCount(int updatesCount) {
		this.updatesCount = updatesCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public boolean isLayoutFixVisible() {
		return layoutFixVisible;
	}

	public void setLayoutFixVisible(boolean layoutFixVisible) {
		this.layoutFixVisible = layoutFixVisible;
	}

	public float getCredibilityScore() {
		return credibilityScore;
	}

	public void setCredibilityScore(float credibilityScore) {
		this.credibilityScore = credibilityScore;
	}

	public float getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
	}

	public void configure() {
		if (layoutFixVisible) {
			layoutFix.setVisibility(View.VISIBLE);
		} else {
			layoutFix.setVisibility(View.GONE);
		}
		
		// "%.0f" rounds the value while the int cast on the next line truncates it. For 49.6 the
		// text reads "50%" but the bar gets 49.
		tvPercent.setText(String.format("%.0f%%", percentComplete));
		progressBar.setProgress((int)percentComplete);
				
		// The count is wrapped in <b> tags before it goes into the localized template's string
		// placeholder, so Html.fromHtml renders only the number in bold.
		tvUpdatesCount.setText(Html.fromHtml(String.format(getContext().getString(R.string.submitted_price_updates), String.format("<b>%d</b>", updatesCount))));
		// Newlines in the localized label become spaces so the label stays on one line. The score
		// is rounded to a whole number, so 87.5 shows as "...: 88".
		tvScore.setText(String.format("%s: %.0f", getContext().getString(R.string.your_credibility_score).replace("\n", " "), credibilityScore));
	}
	
}
