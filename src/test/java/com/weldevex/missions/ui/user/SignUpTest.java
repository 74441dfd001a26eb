/*
 * Signs up a new email from the tutorial's sign-up button. Mismatched passwords must bring up the
 * error dialog and keep the user on the form. After correcting the confirmation, the app opens the
 * main screen and logs in the new user. The server stores the chosen password for that user.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Rule
	public TestServer server = new TestServer();

	@Test
	public void newEmailSignsUpFromTheTutorialAndOpensMainScreen() throws Exception {
		Activity tutorial = SignInSteps.start(false);
		tutorial.findViewById(R.id.btn_sign_up).performClick();
		Activity signUp = SignInSteps.next(tutorial);
		assertEquals(SignUpActivityMissions.class, signUp.getClass());
		((EditText) signUp.findViewById(R.id.edit_email)).setText("newcomer@company.example");
		((EditText) signUp.findViewById(R.id.edit_password)).setText("secret1");
		EditText confirm = signUp.findViewById(R.id.edit_confirm_password);
		confirm.setText("secret2");
		confirm.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Submitting with mismatched passwords shows only this dialog; the form stays open, and
		// the retry below uses the same field.
		assertEquals("Uh oh! " + signUp.getString(R.string.passwords_not_match2) + " OK", SignInSteps.dialogText());

		confirm.setText("secret1");
		confirm.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(MainActivity.class, SignInSteps.next(signUp).getClass());
		assertEquals("newcomer@company.example", User.getLoggedUser().getEmail());
		// The new user is expected to be the fourth users row, after the three the test server
		// already holds.
		assertEquals("secret1", server.get().rows("users").get(3).path("password").asText());
	}
}
