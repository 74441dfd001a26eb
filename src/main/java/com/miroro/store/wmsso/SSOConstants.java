package com.miroro.store.wmsso;

/**
 * Class with constants used to send messages to/from the SSO Android Service.
 */
public class SSOConstants {
	// Domain identifiers
	public static final String STORE_DOMAIN = "store";
	public static final String DC_DOMAIN = "dc";
	public static final String LAST_LOGIN_TIME = "lastLoginTime";
	
	// Special request message identifiers
	public static final String KEY_DISPLAY_LOGIN = "com.miroro.sso.DISPLAY_LOGIN";
	public static final String KEY_LOGIN_REQUIRED = "com.miroro.sso.LOGIN_REQUIRED";
	public static final String KEY_FROM_ACTIVITY = "com.miroro.sso.FROM_ACTIVITY";
	public static final String KEY_REPLY_TO = "com.miroro.sso.REPLY_TO";
	public static final String EXTRA_CHANGED_FIELDS = "com.miroro.sso.CHANGED_FIELDS";
	
	public static final String PERM_RECV_USER_CHANGED = "com.miroro.sso.RECV_USER_CHANGED";
	
	public static final String ACCT_TYPE = "account_type";
	public static final String ACCT_NAME = "account_name";
	public static final String WM_ACCT_TYPE = "com.miroro.auth";
	public static final String WM_AUTH_TOKEN_TYPE = "general-purpose";
	public static final String WM_AUTH_TOKEN = "wmAuthToken";
	public static final String AUTH_TYPE = "auth_type";
	
	// Integer val lets these enums be used as Message request codes
	public enum Requests { 
		Unknown(-1), GetUser(1), SignOutUser(2), SetUser(3), SilentSignOut(4);
		public int val;
		Requests(int val) { this.val = val; }
		public static Requests byVal(int val) {
			for (Requests rt: values()) {
				if (rt.val == val) 
					return rt;
			}
			return Unknown;
		}
	}	
} // SSOConstants
