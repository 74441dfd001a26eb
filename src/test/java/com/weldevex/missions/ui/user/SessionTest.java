/*
 * Covers a session after sign-in. A fresh database helper, as on a restart, still opens the main
 * screen with the stored user, even when the tutorial is not marked as seen. Logging out from
 * settings asks for confirmation, and the dialog adds a warning once a price submission is stored.
 * Confirming clears the logged user and leads to LoginActivityMissions.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.R;
import com.weldevex.missions.SSDatabaseHelper;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.PriceSubmission;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void nextStartFindsTheUserInTheDatabase() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		// what the application does when it starts again: a new database helper, nothing in memory
		SSDatabaseHelper.init(RuntimeEnvironment.getApplication());
		// Passing false would normally open the tutorial, so landing on the main screen shows that
		// the stored user was found.
		Activity main = SignInSteps.start(false);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals("Fay Fieldworker", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
	}

	@Test
	public void signOutFromSettingsWarnsOfUnsentPricesAndReturnsToLogin() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Activity main = SignInSteps.start(true);
		main.findViewById(R.id.layout_settings).performClick();
		// Idling runs the posted work that fills the settings list before it is clicked.
		ShadowLooper.idleMainLooper();
		ListView settings = main.findViewById(R.id.listview);
		// The log out entry's position in the settings list; reordering the entries breaks both
		// clicks below.
		int logout = 5;
		settings.performItemClick(null, logout, 0);
		// dialogText joins the title, message and button texts with single spaces.
		assertEquals("Log out " + main.getString(R.string.logout_confirm) + " Yes Cancel", SignInSteps.dialogText());
		SignInSteps.clickDialogButton("Cancel");

		// A single stored submission, even an empty one, is enough for the dialog to add the
		// unsent-prices warning.
		SSDatabaseHelper.getInstance().getPriceSubmissionDao().create(new PriceSubmission());
		settings.performItemClick(null, logout, 0);
		assertEquals("Log out " + main.getString(R.string.logout_warning) + " " + main.getString(R.string.logout_confirm) + " Yes Cancel",
				SignInSteps.dialogText());
		SignInSteps.clickDialogButton("Yes");
		assertNull(User.getLoggedUser());
		// The login screen is started from the application context, so it is read from the
		// application's shadow and not the main screen's.
		Activity next = AppRun.startFollowing(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(LoginActivityMissions.class, next.getClass());
	}
}
