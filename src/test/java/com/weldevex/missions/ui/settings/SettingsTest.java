/*
 * Tests the settings list on the main screen after signing in against the test server.
 * openSettings stores the selected main item and starts the main activity, then click taps a row
 * and returns the intent that the tap started. The tests then run those intents: the password
 * change with a fresh sign-in, the mail and terms rows, the swap switch's saved preference, and
 * the shown version.
 */
package com.weldevex.missions.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TestServer server = new TestServer();

	/**
	 * Set by openSettings, so click works only after it has been called.
	 */
	private Activity main;

	/** Signs in and opens the main screen on the settings item (4); returns its list. */
	private ListView openSettings() throws Exception {
		TestServer.signIn("fieldworker@company.example", "fieldwork1");
		Context app = RuntimeEnvironment.getApplication();
		// The main screen reads this saved item on start, so 4 opens it on the settings list.
		Config.savePreference(app, "mainActivitySelectedItem", 4);
		main = AppRun.startFollowing(new Intent(app, MainActivity.class));
		return main.findViewById(R.id.listview);
	}

	private Intent click(ListView list, int position) {
		// getChildAt(position) equals the adapter position only while the list is scrolled to the
		// top.
		list.performItemClick(list.getChildAt(position), position, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void changedPasswordSignsInNextTime() throws Exception {
		Intent intent = click(openSettings(), 0);
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
		((EditText) change.findViewById(R.id.et_new_password)).setText("changed2");
		((EditText) change.findViewById(R.id.et_confirm_new_password)).setText("changed2");
		change.findViewById(R.id.btn_save_new_password).performClick();
		// The activity finishes only after the server accepts the change.
		TestServer.waitFor(change::isFinishing);

		// Logging out first makes the next sign-in use the new password against the server.
		User.logout();
		assertEquals("Fay", TestServer.signIn("fieldworker@company.example", "changed2").getFirstName());
	}

	@Test
	public void rowsOpenMailAndTermsSwitchSavesAndVersionShows() throws Exception {
		ListView list = openSettings();
		// The mail row starts a chooser, and the mail intent itself is carried inside its
		// EXTRA_INTENT.
		Intent mail = click(list, 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Contact Us (Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Activity terms = Robolectric.buildActivity(WebViewActivity.class, click(list, 2)).setup().get();
		assertEquals("Terms and Conditions", terms.getTitle().toString());
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/terms.html"));

		SettingsItemView swap = (SettingsItemView) list.getChildAt(4);
		swap.switchButton.performClick();
		// The switch saves its state right away under forceScanSwap.
		assertTrue(Config.getPreferences(main).getBoolean("forceScanSwap", false));

		// Row 6 is built from the adapter, since it may not be among the laid-out children.
		assertEquals("1.0", ((SettingsItemView) list.getAdapter().getView(6, null, list)).tvDesc.getText().toString());
	}
}
