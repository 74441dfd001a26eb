/*
 * Checks where MainActivity leads with nobody signed in: to the tutorial first, then to the login
 * screen once the saved preference marks the tutorial as shown.
 */
package com.weldevex.missions.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.ui.user.LoginActivityMissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Starts MainActivity and returns the activity AppRun ends on after following the screens it
	 * opens.
	 */
	private Activity start() throws Exception {
		return AppRun.startFollowing(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	@Test
	public void noUserSeesTutorialThenLogin() throws Exception {
		assertEquals(TutorialActivityMissions.class, start().getClass());

		// Without this preference the second start would show the tutorial again.
		Config.savePreference(RuntimeEnvironment.getApplication(), "tutorialDisplayed", true);
		assertEquals(LoginActivityMissions.class, start().getClass());
	}
}
