/*
 * Full-screen help page with the action bar hidden. The Start button finishes with RESULT_OK,
 * while the close icon finishes without setting a result. This lets the caller tell whether the
 * user chose to start.
 */
package com.weldevex.missions.ui.missions;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldevex.missions.R;
import com.weldevex.missions.ui.SSActivity;

public class MissionsHelpActivity extends SSActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		getSSActionBar().hide();		
		setContentView(R.layout.view_missions_help);
		
		final View viewHelpLine = findViewById(R.id.view_help_line);
		
		final View rootLayout = findViewById(R.id.layout_root);	
		// Stretch the help line to the root height once the layout has been measured
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout can fire before measurement, while the height is still 0. The
				// listener waits for a positive height and then removes itself, so the resize runs
				// once and the relayout caused by setLayoutParams does not call it again.
				if(rootLayout.getHeight()>0) {
					rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// The cast requires the help line's parent to be a RelativeLayout.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHelpLine.getLayoutParams();
				    params.height = rootLayout.getHeight();
				    viewHelpLine.setLayoutParams(params);
				}
			}
		});
		
		((Button)findViewById(R.id.btn_start)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		((ImageView)findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
	
}
