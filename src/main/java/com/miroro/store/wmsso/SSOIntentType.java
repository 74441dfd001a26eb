package com.miroro.store.wmsso;

/**
 * Broadcasts sent by the sign-on component; each carries the user's bundle as extras.
 */
public enum SSOIntentType {
	UserChanged("com.miroro.sso.USER_CHANGED"),
	UserSignedIn("com.miroro.sso.USER_SIGNED_IN"),
	UserSignedOut("com.miroro.sso.USER_SIGNED_OUT");

	private final String action;

	SSOIntentType(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Returns null for an action that is not one of these types.
	 */
	public static SSOIntentType getByAction(String action) {
		for (SSOIntentType type : values()) {
			if (type.action.equals(action))
				return type;
		}
		return null;
	}
}
