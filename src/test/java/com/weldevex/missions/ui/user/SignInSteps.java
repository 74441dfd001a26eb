package com.weldevex.missions.ui.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.Config;
import com.weldevex.missions.TestServer;
import com.weldevex.missions.ui.MainActivity;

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
		if (!click(dialog.getWindow().getDecorView(), text)) {
			fail("no button " + text);
		}
		ShadowLooper.idleMainLooper();
	}

	private static boolean click(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
