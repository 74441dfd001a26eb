package com.miroro.store.wmsso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a {@link WMUser} to and from a Bundle (Message data, Intent extras), JSON and the user
 * data of an Android account. The bundle keys double as the names of changed fields.
 */
public class WMUserAdapter {
	private static final String KEY_USERID = "userid";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_SUBDOMAIN = "subDomain";
	private static final String KEY_COUNTRY_CODE = "countryCode";
	private static final String KEY_SITE_NBR = "siteNbr";
	private static final String KEY_EXPIRES_AT = "expiresAt";
	private static final String KEY_VALIDITY = "validity";
	private static final String KEY_REFRESH_TOKEN = "refreshToken";
	private static final String KEY_ADDITIONAL = "additional";
	private static final String KEY_RESULT_MSG = "authenticationResultMsg";

	/**
	 * A null user gives an empty bundle. Null site and expiry are left out.
	 */
	public static Bundle toBundle(WMUser user) {
		Bundle bundle = new Bundle();
		if (user != null) {
			bundle.putString(KEY_USERID, user.getUserId());
			bundle.putString(KEY_TOKEN, user.getToken());
			bundle.putString(KEY_DOMAIN, user.getDomain());
			bundle.putString(KEY_SUBDOMAIN, user.getSubDomain());
			bundle.putString(KEY_COUNTRY_CODE, user.getCountryCode());
			if (user.getSiteId() != null)
				bundle.putLong(KEY_SITE_NBR, user.getSiteId());
			if (user.getExpiresAt() != null)
				bundle.putLong(KEY_EXPIRES_AT, user.getExpiresAt());
			bundle.putLong(KEY_VALIDITY, user.getValidity());
			bundle.putString(KEY_REFRESH_TOKEN, user.getRefreshToken());
			if (user.getAdditional() != null)
				bundle.putString(KEY_ADDITIONAL, user.getAdditional().toString());
			bundle.putString(KEY_RESULT_MSG, user.getAuthenticationResultMsg());
		}
		return bundle;
	}

	/**
	 * A null or empty bundle gives a null user.
	 */
	public static WMUser fromBundle(Bundle bundle) {
		if (bundle == null || bundle.isEmpty())
			return null;
		WMUser user = new WMUser();
		user.setUserId(bundle.getString(KEY_USERID));
		user.setToken(bundle.getString(KEY_TOKEN));
		user.setDomain(bundle.getString(KEY_DOMAIN));
		user.setSubDomain(bundle.getString(KEY_SUBDOMAIN));
		user.setCountryCode(bundle.getString(KEY_COUNTRY_CODE));
		if (bundle.containsKey(KEY_SITE_NBR))
			user.setSiteId(bundle.getLong(KEY_SITE_NBR));
		if (bundle.containsKey(KEY_EXPIRES_AT))
			user.setExpiresAt(bundle.getLong(KEY_EXPIRES_AT));
		user.setValidity(bundle.getLong(KEY_VALIDITY));
		user.setRefreshToken(bundle.getString(KEY_REFRESH_TOKEN));
		user.setAdditional(parse(bundle.getString(KEY_ADDITIONAL)));
		user.setAuthenticationResultMsg(bundle.getString(KEY_RESULT_MSG));
		return user;
	}

	/**
	 * The bundle's values as JSON, with additional as a nested object.
	 */
	public static JSONObject toJSON(WMUser user) {
		Bundle bundle = toBundle(user);
		JSONObject json = new JSONObject();
		try {
			for (String key : bundle.keySet())
				json.put(key, bundle.get(key));
			if (user != null)
				json.put(KEY_ADDITIONAL, user.getAdditional());
		} catch (JSONException e) {
			// only thrown for non-finite numbers, which a user does not hold
		}
		return json;
	}

	/**
	 * Fills the user from the account: its name is the user id, the rest comes from the account's
	 * user data. The token is not read, since AccountManager keeps it encrypted.
	 */
	public static WMUser fromAccount(AccountManager accountManager, Account account, WMUser user) {
		user.setUserId(account.name);
		user.setCountryCode(accountManager.getUserData(account, KEY_COUNTRY_CODE));
		user.setDomain(accountManager.getUserData(account, KEY_DOMAIN));
		user.setSubDomain(accountManager.getUserData(account, KEY_SUBDOMAIN));
		user.setRefreshToken(accountManager.getUserData(account, KEY_REFRESH_TOKEN));
		user.setSiteId(parseLong(accountManager.getUserData(account, KEY_SITE_NBR)));
		user.setExpiresAt(parseLong(accountManager.getUserData(account, KEY_EXPIRES_AT)));
		Long validity = parseLong(accountManager.getUserData(account, KEY_VALIDITY));
		user.setValidity(validity != null ? validity : 0);
		user.setAdditional(parse(accountManager.getUserData(account, KEY_ADDITIONAL)));
		return user;
	}

	public static WMUser fromAccount(AccountManager accountManager, Account account) {
		return fromAccount(accountManager, account, new WMUser());
	}

	private static Long parseLong(String value) {
		return value != null ? Long.valueOf(value) : null;
	}

	private static JSONObject parse(String json) {
		try {
			return json != null ? new JSONObject(json) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
