package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.weldevex.missions.AppRun;
import com.weldevex.missions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The demo screen gets its user from the bound service and signs out. */
@RunWith(RobolectricTestRunner.class)
public class DemoScreenTest extends SsoStandIn {

	@Test
	public void showsSignedInUserAndClearsOnSignOut() throws Exception {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		// opening the screen asks the service for the user: nobody yet, so the login screen opens
		signIn(loginScreen(demo), "jdoe", "Store#100", "100");
		TextView userId = demo.findViewById(R.id.userId);
		await(() -> userId.getText().length() > 0);
		assertEquals("[jdoe, STORE, ambient, 100, US]", AppRun.visibleTexts(demo.getWindow().getDecorView()).subList(0, 5).toString());
		assertTrue(((TextView) demo.findViewById(R.id.token)).getText().length() > 0);

		signOutToLogin(demo).onBackPressed();
		await(() -> userId.getText().length() == 0);
		assertEquals(0, ((TextView) demo.findViewById(R.id.token)).getText().length());
		// the service's UserSignedOut broadcast reached the screen
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith("Received user signed out")));
	}

	private static WMLoginActivity signOutToLogin(MainActivity demo) throws Exception {
		demo.findViewById(R.id.signOutButton).performClick();
		return loginScreen(demo);
	}
}
