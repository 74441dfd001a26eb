/*
 * Base fragment that reaches its host for the database helper, dp conversion and context; each of
 * these casts getActivity() to SSActivity, so the fragment must be attached to an SSActivity.
 */
package com.weldevex.missions.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.weldevex.missions.SSDatabaseHelper;

public class SSFragment extends Fragment {

	protected SSDatabaseHelper getHelper() {
    	return ((SSActivity)getActivity()).getHelper();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	protected void sendEvent(String category, String action, String label) {
	}

	public SSActivity getSSActivity() {		
		return (SSActivity) getActivity();
	}

	public int dpToPx(float dp) {
		return getSSActivity().dpToPx(dp);
	}
	
	@Override
	public Context getContext() {
		return getSSActivity();
	}
	
	/**
	 * The default returns false.
	 */
	public boolean onBackPressed() {
		return false;
	}

}
