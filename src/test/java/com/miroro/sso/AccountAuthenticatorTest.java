/*
 * Drives the app's account authenticator through its binder interface, as AccountManager would. It
 * binds the service by the authenticator intent and calls addAccount, then follows the returned
 * intent into WMAccountAuthenticatorActivity to sign in. It then asks for a token twice: once
 * fresh, and once after the stored expiry is forced into the past. Every answer comes back through
 * one shared IAccountAuthenticatorResponse, which keeps the latest bundle in result and fails the
 * test on any error.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;

import com.miroro.store.wmsso.SSOConstants;
import com.weldevex.missions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account authenticator, reached as the system's account manager reaches it (binding
 * WMAccountService by its action), with WMAccountAuthenticatorActivity signing in against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest extends SsoStandIn {

	/**
	 * A one-slot array so the anonymous response can write into it. Each answer overwrites the
	 * slot, so the test reads it right after the call that fills it.
	 */
	private final Bundle[] result = new Bundle[1];
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		@Override
		public void onResult(Bundle value) {
			result[0] = value;
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// Any error from the authenticator fails the test at once, with its message.
			throw new AssertionError(message);
		}
	};

	@Test
	public void addsAccountHandsOutTokenAndAsksAgainWhenExpired() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		AccountManager accounts = AccountManager.get(app);
		// Robolectric's AccountManager has no system service behind notifyAccountAuthenticated
		ReflectionHelpers.setField(accounts, "mService", new IAccountManager.Default());
		// A one-slot array so the connection callback can hand the binder out.
		IBinder[] binder = new IBinder[1];
		// setPackage limits the match to this app's own authenticator service. SsoStandIn sets
		// robolectric.bindRealServices, so the real service's binder is returned.
		app.bindService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, android.content.Context.BIND_AUTO_CREATE);
		// The connection callback runs on the main looper, which await keeps running.
		await(() -> binder[0] != null);
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder[0]);

		// The first answer carries no account, only an intent to the sign-in screen under
		// KEY_INTENT.
		authenticator.addAccount(response, SSOConstants.WM_ACCT_TYPE, SSOConstants.WM_AUTH_TOKEN_TYPE, null, new Bundle());
		Intent signIn = result[0].getParcelable(AccountManager.KEY_INTENT);
		// Cleared so that a non-null value later can only be the bundle the sign-in screen sends
		// back.
		result[0] = null;
		WMAccountAuthenticatorActivity screen = Robolectric.buildActivity(WMAccountAuthenticatorActivity.class, signIn).setup().get();
		((EditText) screen.findViewById(R.id.userid)).setText("jdoe");
		((EditText) screen.findViewById(R.id.password)).setText("Store#100");
		((EditText) screen.findViewById(R.id.site_id)).setText("100");
		screen.findViewById(R.id.sign_in).performClick();
		// Once the screen is finishing, result holds its reply, with the token under "token".
		await(screen::isFinishing);
		String token = result[0].getString("token");

		// The sign-in created the account, named after the user id typed.
		Account account = accounts.getAccountsByType(SSOConstants.WM_ACCT_TYPE)[0];
		assertEquals("jdoe", account.name);
		// While the stored token is valid, getAuthToken answers directly with that same token.
		authenticator.getAuthToken(response, account, SSOConstants.WM_AUTH_TOKEN_TYPE, new Bundle());
		assertEquals(token, result[0].getString(AccountManager.KEY_AUTHTOKEN));

		// Sets the stored expiry to 1, long past, so the token counts as expired.
		accounts.setUserData(account, "expiresAt", "1");
		authenticator.getAuthToken(response, account, SSOConstants.WM_AUTH_TOKEN_TYPE, new Bundle());
		// For an expired token the answer has no token, only an intent back to the sign-in screen.
		assertNull(result[0].getString(AccountManager.KEY_AUTHTOKEN));
		Intent again = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(WMAccountAuthenticatorActivity.class.getName(), again.getComponent().getClassName());
	}
}
