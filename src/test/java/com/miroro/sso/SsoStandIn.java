package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.miroro.store.wmsso.WMAccountManagerCallback;
import com.miroro.store.wmsso.WMUser;
import com.weldevex.missions.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import stubserver.sso.SsoServer;

/**
 * Runs the sign-in stand-in (in a JVM of its own) for the tests of the sign-in component: its
 * certificate trusted, miroro.ssoBaseUrl pointed at it, and the app's own services bound for real.
 */
public abstract class SsoStandIn {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), SsoServer.class.getName(), "0").redirectErrorStream(true).start();
		System.setProperty("miroro.ssoBaseUrl", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		System.setProperty("javax.net.ssl.trustStore", SsoServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", SsoServer.KEYSTORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		for (String name : new String[] {"miroro.ssoBaseUrl", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
				"javax.net.ssl.trustStoreType", "robolectric.bindRealServices"}) {
			System.clearProperty(name);
		}
	}

	/** The login screen the activity started, set up. */
	protected static WMLoginActivity loginScreen(Activity from) throws InterruptedException {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(WMLoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WMLoginActivity.class, intent).setup().get();
	}

	/** Fills in the login screen (store domain, the first in the list) and signs in. */
	protected static void signIn(WMLoginActivity login, String userId, String password, String site) {
		((EditText) login.findViewById(R.id.userid)).setText(userId);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((EditText) login.findViewById(R.id.site_id)).setText(site);
		login.findViewById(R.id.sign_in).performClick();
	}

	/** Records the answer of the sign-in service. */
	protected static class Reply implements WMAccountManagerCallback {
		boolean answered;
		WMUser user;

		@Override
		public void onSuccess(WMUser user) {
			answered = true;
			this.user = user;
		}

		@Override
		public void onError(Throwable error) {
			throw new AssertionError(error);
		}
	}

	/** Runs the main looper until the condition holds (background tasks and the stand-in answer meanwhile). */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
