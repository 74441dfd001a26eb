/*
 * Exercises WMLoginActivity against the sign-in server that SsoStandIn runs. It covers input
 * checks and a rejected password, a timed clock-in check that signs a user out, and fingerprint
 * enrolment followed by a fingerprint-only sign-in. Results are read from the latest alert dialog,
 * the broadcasts Robolectric records, the shared preferences and the user each Reply receives. The
 * tests use SsoStandIn's loginScreen, signIn, await and Reply helpers.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Spinner;

import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMAccountManagerServiceClient;
import com.weldevex.missions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** WMLoginActivity against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends SsoStandIn {

	/**
	 * Returns the message of the most recent alert dialog, or null if none has been shown. A later
	 * dialog replaces an earlier one here, so each check reads the dialog from the step just
	 * before it.
	 */
	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void refusesBadInputAndShowsWrongPassword() throws Exception {
		// Built directly, without a client request, to test the form on its own.
		WMLoginActivity login = Robolectric.buildActivity(WMLoginActivity.class).setup().get();
		// the lists come from the assets: domains from dropdown_lists.json, countries from the shared file
		assertEquals(4, ((Spinner) login.findViewById(R.id.domain)).getCount());
		assertEquals(3, ((Spinner) login.findViewById(R.id.country)).getCount());

		// The user id check runs locally and shows its dialog at once, so no await is needed.
		signIn(login, "jöe", "x", "100");
		assertEquals("The user ID contains characters that are not allowed.", alert());
		// A single-space password counts as empty. Each missing field is listed on its own line.
		signIn(login, "jdoe", " ", "");
		assertEquals("Please fill in these fields:\n\n- Password\n- Store / club number\n", alert());
		// Only the server can reject the password, so await polls until its answer shows as a
		// dialog.
		signIn(login, "jdoe", "wrong", "100");
		await(() -> "Wrong user id or password".equals(alert()));
	}

	@Test
	public void clockCheckTimerSignsOutClockedOutUser() throws Exception {
		// A plain host activity, so the login screen the client starts is recorded by its shadow
		// for loginScreen to pick up.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WMAccountManagerServiceClient client = new WMAccountManagerServiceClient(host);
		// Turned on before getUser, so this request includes the clock check.
		client.setClockCheck(true);
		Reply reply = new Reply();
		client.getUser(host, reply);
		signIn(loginScreen(host), "mroe", "Store#100", "100");
		await(() -> reply.answered);
		assertEquals("mroe", reply.user.getUserId());

		// five minutes on, the stand-in says mroe is not clocked in
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		// Advancing the looper's clock by five minutes makes the timer run its check. The sign-out
		// shows up as a UserSignedOut broadcast.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> SSOIntentType.UserSignedOut.getAction().equals(intent.getAction())));
		// With the check off, getUser must open the login screen again, which shows the user was
		// cleared. loginScreen fails otherwise.
		client.setClockCheck(false);
		client.getUser(host, new Reply());
		loginScreen(host);
	}

	@Test
	public void enrolsFingerprintThenSignsInWithIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reports fingerprint hardware with one enrolled fingerprint, so the app can offer
		// fingerprint sign-in.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WMAccountManagerServiceClient client = new WMAccountManagerServiceClient(host);

		Reply enrolled = new Reply();
		client.getUser(host, enrolled);
		signIn(loginScreen(host), "jdoe", "Store#100", "100");
		// After the password sign-in, the app asks in a dialog whether to use the fingerprint. The
		// positive button accepts.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the biometric prompt appear before the current session is authenticated.
		ShadowLooper.idleMainLooper();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		await(() -> enrolled.answered);
		// the user store and the fingerprint credentials hold no plain user id or password
		String stored = app.getSharedPreferences("WMAccount", Context.MODE_PRIVATE).getAll().toString()
				+ app.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE).getAll();
		// Uses the stored contents as the failure message, so a failure shows what was written.
		assertFalse(stored, stored.contains("jdoe") || stored.contains("Store#100"));

		Reply signedOut = new Reply();
		// Signing out must keep the fingerprint credentials for the next sign-in.
		client.signOutUser(signedOut);
		await(() -> signedOut.answered);
		// the login screen asks for the fingerprint at once and signs in with the stored credentials
		Reply again = new Reply();
		client.getUser(host, again);
		loginScreen(host);
		// Nothing is typed: only the fingerprint is authenticated.
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		await(() -> again.answered);
		assertEquals("jdoe", again.user.getUserId());
	}
}
