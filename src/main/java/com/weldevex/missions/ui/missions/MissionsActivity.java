/*
 * Activity titled with the "my missions" string that hosts a MissionsFragment inside a full-screen
 * FrameLayout built in code.
 */
package com.weldevex.missions.ui.missions;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldevex.missions.R;
import com.weldevex.missions.ui.SSActivity;

public class MissionsActivity extends SSActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.my_missions);
		
		FrameLayout content = new FrameLayout(this);
		// The fixed id 1000 links the container to the replace() call below and lets the fragment
		// manager find it again after recreation.
		content.setId(1000);
		setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// A fragment is added only on first creation. After recreation the fragment manager
		// restores the existing one, and adding another would stack a duplicate.
		if (savedInstanceState == null) {			
			MissionsFragment mf = new MissionsFragment();            
	        getSupportFragmentManager().beginTransaction().replace(1000, mf).commit();
		}      
	}
	
}
