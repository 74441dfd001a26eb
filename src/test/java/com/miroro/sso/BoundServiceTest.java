package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.miroro.store.wmsso.SSOIntentType;
import com.miroro.store.wmsso.WMAccountManagerServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WMAccountManagerServiceClient's requests reach WMAccountManagerService and come back answered. */
@RunWith(RobolectricTestRunner.class)
public class BoundServiceTest extends SsoStandIn {

	@Test
	public void answersStoredUserThenSignsOutOnFailedClockCheck() throws Exception {
		// no user yet: the service asks for a login and the client opens the login screen
		TestableActivity host = Robolectric.buildActivity(TestableActivity.class).setup().get();
		WMLoginActivity login = loginScreen(host);
		signIn(login, "mroe", "Store#100", "100");
		await(login::isFinishing);

		WMAccountManagerServiceClient client = new WMAccountManagerServiceClient(host);
		Reply stored = new Reply();
		client.getUser(host, stored);
		await(() -> stored.answered);
		assertEquals("mroe", stored.user.getUserId());

		// mroe is not clocked in at the stand-in: the user is signed out and the client still gets its answer
		client.setClockCheck(true);
		Reply checked = new Reply();
		client.getUser(host, checked);
		await(() -> checked.answered);
		assertNull(checked.user);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> SSOIntentType.UserSignedOut.getAction().equals(intent.getAction())));
	}
}
