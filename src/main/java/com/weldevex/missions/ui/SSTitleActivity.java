/*
 * Activity that hides the action bar, installs a fixed layout whose root holds a title view, and
 * routes every setContentView overload into that root below its first child. The title's close
 * control finishes the activity, setTitle mirrors the text into the title view, and findViewById
 * searches only inside the root.
 */
package com.weldevex.missions.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldevex.missions.R;
import com.weldevex.missions.components.TitleView;

public class SSTitleActivity extends SSActivity {

	private LinearLayout layoutRoot;
	private TitleView viewTitle;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSSActionBar().hide();
		// Calls super because this class's own overloads insert into layoutRoot, which is not yet
		// assigned at this point.
		super.setContentView(R.layout.activity_title);

		layoutRoot = (LinearLayout) super.findViewById(R.id.activity_title_layout_root);

		viewTitle = (TitleView) super.findViewById(R.id.activity_title_view_title);
		viewTitle.setCloseClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SSTitleActivity.this.finish();
			}
		});			
	}
	
	public TitleView getTitleView() {
		return viewTitle;
	}

	public void setContentView(int layoutResId) {
		// Inflated without a parent, so layout params from the XML root are dropped;
		// setContentView(View) supplies MATCH_PARENT for both.
		View view = getLayoutInflater().inflate(layoutResId, null);
		setContentView(view);
	}
	
	private void removeAllExceptTitle() {
		// Removes from the end down to index 1, keeping only the first child.
		for (int i = layoutRoot.getChildCount() - 1; i >= 1; i--) {
			layoutRoot.removeViewAt(i);
		}
	}
	
	public void setContentView(View view) {
		removeAllExceptTitle();
		layoutRoot.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		removeAllExceptTitle();
		layoutRoot.addView(view, params);
	}

	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// A null title throws here on toString.
		viewTitle.setTitle(title.toString());
	}
	
	public View findViewById (int id) {
		return layoutRoot.findViewById(id);		
	}

}
