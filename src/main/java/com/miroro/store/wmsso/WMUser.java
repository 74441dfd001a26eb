/*
 * Holds one user's identity, tokens, expiry and the outcome of their last authentication as a
 * mutable bean. The authenticator fills in the instance it is passed and returns that same
 * instance. The store and the adapter copy these fields to and from JSON, bundles and account
 * data.
 */
package com.miroro.store.wmsso;

import org.json.JSONObject;

/**
 * A signed-in (or signing-in) user. A null or empty authenticationState means the last
 * authentication succeeded.
 */
public class WMUser {
	private String userId;
	/**
	 * After a signed-out user is read back from the store, this is "" rather than null.
	 */
	private String token;
	private String refreshToken;
	private String domain;
	private String subDomain;
	private String countryCode;
	/**
	 * Boxed so that null can mean unset. The store saves only positive ids, so 0 or a negative id
	 * also reads back as null.
	 */
	private Long siteId;
	/**
	 * Null means no expiry is known, and the token checks then treat the token as not valid.
	 */
	private Long expiresAt;
	/**
	 * Primitive, so it defaults to 0. The adapter also sets 0 when the account holds no value.
	 */
	private long validity;
	/**
	 * Free-form JSON from the server. The adapter carries it as its string form and reparses it,
	 * giving null on bad JSON.
	 */
	private JSONObject additional;
	/**
	 * The authenticator sets "FAILED" on failure and null on success.
	 */
	private String authenticationState;
	/**
	 * Either the server's message or the exception message from a failed call.
	 */
	private String authenticationResultMsg;

	public WMUser() {
	}

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }

	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }

	public String getSubDomain() { return subDomain; }
	public void setSubDomain(String subDomain) { this.subDomain = subDomain; }

	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

	public Long getSiteId() { return siteId; }
	public void setSiteId(Long siteId) { this.siteId = siteId; }

	/** Expiry of the token in milliseconds since the epoch. */
	public Long getExpiresAt() { return expiresAt; }
	public void setExpiresAt(Long expiresAt) { this.expiresAt = expiresAt; }

	public long getValidity() { return validity; }
	public void setValidity(long validity) { this.validity = validity; }

	public JSONObject getAdditional() { return additional; }
	public void setAdditional(JSONObject additional) { this.additional = additional; }

	public String getAuthenticationState() { return authenticationState; }
	public void setAuthenticationState(String authenticationState) { this.authenticationState = authenticationState; }

	public String getAuthenticationResultMsg() { return authenticationResultMsg; }
	public void setAuthenticationResultMsg(String authenticationResultMsg) { this.authenticationResultMsg = authenticationResultMsg; }

	/**
	 * The tokens are left out, since users are written to the log.
	 */
	@Override
	public String toString() {
		// The refresh token, validity, additional data and result message are also left out.
		return "WMUser [userId=" + userId + ", domain=" + domain + ", subDomain=" + subDomain
				+ ", countryCode=" + countryCode + ", siteId=" + siteId + ", expiresAt=" + expiresAt
				+ ", authenticationState=" + authenticationState + "]";
	}
}
