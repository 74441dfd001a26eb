package com.miroro.store.wmsso;

/**
 * Receives the answer of a request to the sign-on service. The user may be null (no user, or a
 * sign-out).
 */
public interface WMAccountManagerCallback {
	void onSuccess(WMUser user);

	void onError(Throwable error);
}
