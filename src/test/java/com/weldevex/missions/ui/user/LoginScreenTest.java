/*
 * Tests the login screen's failure paths and exits. signIn starts the app as a user who has seen
 * the tutorial, which lands on the login screen, fills both fields and submits with the keyboard's
 * Go action. A known email with a wrong password ticks the email and offers a password reset that
 * the server records. An unknown email offers an invite by a send intent. An unreachable server
 * shows a dialog rather than the inline error. Terms open a bundled web page, and both back and a
 * swipe return to the tutorial.
 */
package com.weldevex.missions.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.TutorialActivityMissions;
import com.weldevex.missions.ui.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Rule
	public TestServer server = new TestServer();

	private LoginActivity signIn(String email, String password) throws Exception {
		// start(true) is expected to land on the login screen; on any other screen this cast
		// throws.
		LoginActivity login = (LoginActivity) SignInSteps.start(true);
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		EditText edit = login.findViewById(R.id.edit_password);
		edit.setText(password);
		// The Go action submits the form the way the keyboard would, without a button press.
		edit.onEditorAction(EditorInfo.IME_ACTION_GO);
		return login;
	}

	@Test
	public void wrongPasswordShowsErrorWhoseLinkSendsReset() throws Exception {
		LoginActivity login = signIn("fieldworker@company.example", "wrong");
		TextView error = login.findViewById(R.id.tv_error);
		TestServer.waitFor(error::isShown);
		// the email check ticked the known email, so the error offers a reset
		EditText email = login.findViewById(R.id.edit_email);
		// Index 2 of getCompoundDrawables is the right-hand drawable; getCreatedFromResId shows
		// which resource it was made from.
		assertEquals(R.drawable.tick_highlighted, shadowOf(email.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals("Wrong email or password Forgot your password?", error.getText().toString());

		error.performClick();
		TestServer.waitFor(() -> SignInSteps.dialogText().contains(login.getString(R.string.password_reset_sent)));
		assertEquals("fieldworker@company.example", server.get().rows("passwordResets").get(0).path("email").asText());
	}

	@Test
	public void unknownEmailOffersAnInviteByEmail() throws Exception {
		LoginActivity login = signIn("nobody@company.example", "any");
		TextView error = login.findViewById(R.id.tv_error);
		TestServer.waitFor(error::isShown);
		EditText email = login.findViewById(R.id.edit_email);
		assertEquals(R.drawable.tick, shadowOf(email.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals("There is no account for this email. Request an invite", error.getText().toString());

		error.performClick();
		// The started intent wraps the real send intent under EXTRA_INTENT, as a chooser intent
		// does.
		Intent send = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Request an invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void unreachableServerShowsDialog() throws Exception {
		// Stopping the server before sign-in makes the request fail to connect, instead of getting
		// a rejected login.
		server.get().stop();
		LoginActivity login = signIn("fieldworker@company.example", "fieldwork1");
		TestServer.waitFor(() -> SignInSteps.dialogText().startsWith("Uh oh!"));
		assertFalse(login.findViewById(R.id.tv_error).isShown());
	}

	@Test
	public void termsBackAndSwipeLeaveTheScreen() throws Exception {
		Activity login = SignInSteps.start(true);
		login.findViewById(R.id.tv_terms).performClick();
		Activity terms = SignInSteps.next(login);
		assertEquals(WebViewActivity.class, terms.getClass());
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opening and closing the asset proves terms.html is really bundled, not only that its URL
		// was requested.
		terms.getAssets().open("terms.html").close();

		login.onBackPressed();
		assertTrue(login.isFinishing());
		assertEquals(TutorialActivityMissions.class, SignInSteps.next(login).getClass());

		// A new login screen is started because the one above has finished.
		login = SignInSteps.start(true);
		View root = login.findViewById(R.id.layout_root);
		long t = SystemClock.uptimeMillis();
		// A left-to-right drag at y 300 goes from x 10 to 150 to 300, with event times of t, t +
		// 20 and t + 40 ms.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
		assertEquals(TutorialActivityMissions.class, SignInSteps.next(login).getClass());
	}
}
