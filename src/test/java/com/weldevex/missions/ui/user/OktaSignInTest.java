/*
 * Checks that the Okta button signs in from both the tutorial screen and the login screen. The
 * shared signInFrom step clicks the button, follows to the screen it opens, and expects the main
 * screen with the user's name. From the tutorial, signing in must also save tutorialDisplayed as
 * true.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OktaSignInTest {

	@Rule
	public TestServer server = new TestServer();

	private static void signInFrom(Activity screen) throws Exception {
		screen.findViewById(R.id.btn_login_okta).performClick();
		// next waits until the screen starts another activity, then builds and returns it.
		Activity main = SignInSteps.next(screen);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals("Fay Fieldworker", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
	}

	@Test
	public void tutorialButtonSignsInAndMarksTutorialSeen() throws Exception {
		signInFrom(SignInSteps.start(false));
		assertTrue(Config.getPreferences(Config.getApplicationContext()).getBoolean("tutorialDisplayed", false));
	}

	@Test
	public void loginScreenButtonSignsIn() throws Exception {
		signInFrom(SignInSteps.start(true));
	}
}
