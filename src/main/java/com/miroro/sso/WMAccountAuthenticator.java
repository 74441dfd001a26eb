package com.miroro.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.miroro.store.wmsso.WMUser;
import com.miroro.store.wmsso.WMUserAdapter;
import com.miroro.stores.mobility.component.CryptoUtil;

/**
 * This class is responsible for authenticating accounts using the standard Android Account Manager
 * functions. The getAuthToken() function will check to see if a user is currently logged in and, 
 * if so, will check whether their token is still valid.  If the token is expired or otherwise
 * invalid, then the user will prompted to login.
 * 
 */
public class WMAccountAuthenticator extends AbstractAccountAuthenticator {
	private Context ctx;
	private static final String TAG = "WMAccountAuthenticator";
	private WMAccountAuthentication authentication;

	public WMAccountAuthenticator(Context ctx) {
		super(ctx);
		this.ctx = ctx;
		// The factory picks the implementation from the context; getAuthToken relies on it for the
		// token validity check.
		authentication = WMAccountAuthenticationFactory.getInstance(ctx);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] features, Bundle options) throws NetworkErrorException {
		// No account is created here; AccountManager launches this intent, and the activity adds
		// the account once sign-in succeeds.
		Intent intent = new Intent(ctx, WMAccountAuthenticatorActivity.class);
		intent.putExtra("account_type", accountType);
		intent.putExtra("auth_type", authTokenType);
		// Passing the response lets the activity hand its result back to the original
		// AccountManager caller through setAccountAuthenticatorResult.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		Bundle reply = new Bundle();

		reply.putParcelable(AccountManager.KEY_INTENT, intent);

		return reply;
	}
	
	/**
	 * This function is passed an account from the Android AccountManager.  We want to confirm
	 * that the user is still logged in and that the token associated with their account is
	 * still valid.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle loginOptions) throws NetworkErrorException {
		final AccountManager accountManager = AccountManager.get(ctx);
		final Bundle result = new Bundle();

		Log.d(TAG, "called getAuthToken");
		// check if a auth token is already stored
		String authToken = accountManager.peekAuthToken(account, authTokenType);

		// peekAuthToken gives null when nothing is cached, and isEmpty treats null and "" alike,
		// so both lead to the login prompt.
		if (TextUtils.isEmpty(authToken)) {
			// there is no token; ask the user to login
			setupResultBundleForPrompt(result, response, account, authTokenType);
		} else {
			// If decryption throws, the error is only logged and the validity check below runs
			// with this empty token.
			String decryptedAuthToken = "";
			try {
				// the token is stored in an encrypted format, so it needs to be decrypted
				decryptedAuthToken = new CryptoUtil().decrypt(authToken);
			} catch (Exception ex) {
				Log.e(TAG, "Couldn't decrypt authToken", ex);
			}

			// create a WMUser object from the account
			WMUser userInfo = new WMUser();
			WMUserAdapter.fromAccount(accountManager, account, userInfo);
			userInfo.setToken(decryptedAuthToken);

			// check to see if the token associated with this user is still valid
			if (authentication.isTokenValid(userInfo)) {
				// yes, previous token is valid; populate the results 
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				// The caller receives the decrypted token; only the copy kept in AccountManager is
				// encrypted.
				result.putString(AccountManager.KEY_AUTHTOKEN, decryptedAuthToken);
			} else {
				// token is not valid; prompt the user to log back in
				setupResultBundleForPrompt(result, response, account, authTokenType);
			}
		}

		// The bundle holds either the account name, type and token, or only KEY_INTENT, never
		// both.
		return result;
	}
	
	/**
	 * Used internally to prompt the user to login instead of returning a result to the third party 
	 * that has called the library to get an authorization token.
	 * @param result				- the bundle to be populated with the data to display WMAccountAuthenticatorActivity to the user
	 * @param response				- the AccountAuthenticatorResponse object from getAuthToken()
	 * @param account				- the account object from the call to getAuthToken()
	 * @param authTokenType			- the auth token type being used by the host app
	 */
	private void setupResultBundleForPrompt(final Bundle result, final AccountAuthenticatorResponse response, final Account account, final String authTokenType) {
		Intent intent = new Intent(ctx, WMAccountAuthenticatorActivity.class);
		intent.putExtra("account_name", account.name);
		intent.putExtra("auth_type", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		// A bundle carrying KEY_INTENT tells AccountManager that user interaction is needed
		// instead of a token.
		result.putParcelable(AccountManager.KEY_INTENT, intent);		
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		final Bundle result = new Bundle();
		// No features are supported, so the answer is false for any requested list, including an
		// empty one.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// null means we don't support multiple authToken types
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle loginOptions) throws NetworkErrorException {
		return null;
	}
}
