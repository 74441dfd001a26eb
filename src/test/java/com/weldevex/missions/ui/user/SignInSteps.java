package com.weldevex.missions.ui.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;
import com.weldevex.missions.ui.missions.MissionsTests;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the sign-in tests share: starting the app, following the screen it opens, dialogs. */
public class SignInSteps {

	/** Starts the app from its launcher activity, as one who has seen the tutorial when asked. */
	public static Activity start(boolean tutorialSeen) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Config.savePreference(app, "tutorialDisplayed", tutorialSeen);
		return AppRun.startFollowing(new Intent(app, MainActivity.class));
	}

	/** Waits for the activity to start another one and starts that. */
	public static Activity next(Activity from) throws Exception {
		TestServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return AppRun.startFollowing(shadowOf(from).getNextStartedActivity());
	}

	/** The texts of the dialog shown last, empty before any. */
	public static String dialogText() {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? "" : String.join(" ", AppRun.visibleTexts(dialog.getWindow().getDecorView()));
	}

	/** Clicks the button of the dialog shown last that reads text. */
	public static void clickDialogButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = MissionsTests.find(dialog.getWindow().getDecorView(), v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
		if (button == null || !button.performClick()) {
			fail("no button " + text);
		}
		ShadowLooper.idleMainLooper();
	}
}
