/*
 * Base tutorial screen with sign-up and login exits; each starts the activity class that Config
 * supplies, then records tutorialDisplayed as true and finishes.
 */
package com.weldevex.missions.ui;

import android.content.Intent;

import com.weldevex.missions.Config;

public abstract class TutorialActivity  extends SSActivity {

	protected void showSignUp() {
		startActivity(new Intent(this, Config.getSignUpActivityClass()));
		doFinish();
	}

	protected void showLogin() {
		startActivity(new Intent(this, Config.getLoginActivityClass()));
		doFinish();
	}
	
	protected void doFinish() {
		Config.savePreference(this, "tutorialDisplayed", true);
		finish();
	}
}
