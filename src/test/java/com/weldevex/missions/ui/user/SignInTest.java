/*
 * Walks the plain sign-in path step by step without the shared helpers. It marks the tutorial as
 * seen so the launcher shows the login screen, then enters valid credentials and submits with Go.
 * It follows to the next started activity, which must be the main screen showing the user's name.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void rightPasswordOpensMainScreenWithUserName() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Without this preference the launcher opens the tutorial instead of the login screen.
		Config.savePreference(app, "tutorialDisplayed", true);
		Activity login = AppRun.startFollowing(new Intent(app, MainActivity.class));
		((EditText) login.findViewById(R.id.edit_email)).setText("fieldworker@company.example");
		EditText password = login.findViewById(R.id.edit_password);
		password.setText("fieldwork1");
		password.onEditorAction(EditorInfo.IME_ACTION_GO);

		// Sign-in goes through the test server, so the next activity only appears later and must
		// be waited for.
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Activity main = AppRun.startFollowing(shadowOf(login).getNextStartedActivity());
		assertEquals(MainActivity.class, main.getClass());
		assertEquals("Fay Fieldworker", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
	}
}
