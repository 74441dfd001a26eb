package com.miroro.store.wmsso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Looks up the sign-on accounts (type com.miroro.auth) kept by the Android AccountManager.
 */
public class WMAccountHelper {
	private final AccountManager accountManager;

	public WMAccountHelper(Context context) {
		accountManager = AccountManager.get(context);
	}

	/**
	 * The account with the latest lastLoginTime, or null when there is none.
	 */
	public Account getMostRecentUser() {
		Account mostRecent = null;
		long mostRecentTime = Long.MIN_VALUE;
		for (Account account : accountManager.getAccountsByType(SSOConstants.WM_ACCT_TYPE)) {
			String loginTime = accountManager.getUserData(account, SSOConstants.LAST_LOGIN_TIME);
			long time = loginTime != null ? Long.parseLong(loginTime) : 0;
			if (mostRecent == null || time > mostRecentTime) {
				mostRecent = account;
				mostRecentTime = time;
			}
		}
		return mostRecent;
	}

	/**
	 * The most recent account while it holds a token that has not expired; null otherwise, so
	 * that an expired sign-in asks for a new one.
	 */
	public Account getCurrentWMAccount() {
		Account account = getMostRecentUser();
		if (account == null || TextUtils.isEmpty(accountManager.peekAuthToken(account, SSOConstants.WM_AUTH_TOKEN_TYPE)))
			return null;
		Long expiresAt = WMUserAdapter.fromAccount(accountManager, account).getExpiresAt();
		return expiresAt != null && expiresAt > System.currentTimeMillis() ? account : null;
	}

	/**
	 * The account named after the user id, or null.
	 */
	public Account getWMAccountByUserId(String userId) {
		for (Account account : accountManager.getAccountsByType(SSOConstants.WM_ACCT_TYPE)) {
			if (account.name.equals(userId))
				return account;
		}
		return null;
	}
}
