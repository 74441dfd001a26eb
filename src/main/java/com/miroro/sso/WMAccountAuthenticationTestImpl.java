package com.miroro.sso;

import com.miroro.store.wmsso.WMUser;

public class WMAccountAuthenticationTestImpl implements WMAccountAuthentication {

	@Override
    public WMUser authenticate(WMUser userInfo, String password) {
		// The token is written into the caller's own object, and that same object is returned, so
		// the caller's reference already carries the token.
		userInfo.setToken("123456");
	    return userInfo;
    }

	@Override
    public boolean isTokenValidAtServer(WMUser userInfo) {
		return true;
    }

	@Override
    public boolean isTokenValid(WMUser userInfo) {
		return true;
    }

	@Override
    public boolean invalidate(WMUser userInfo) {
		return true;
    }

	@Override
    public boolean getBiometricPref() {
		return true;
    }

	@Override
    public String getEnv() {
	    return "123";
    }

	@Override
    public String getResponse() {
	    return "123";
    }

	/**
	 * These setters ignore their argument, so getBiometricPref, getEnv and getThemeColor keep
	 * returning the same fixed values whatever is set here.
	 */
	@Override
    public void setBiometricPref(boolean newBiometricPref) {
    }

	@Override
    public void setAppEnv(String appEnv) {
    }

	@Override
    public void setPackageId(String packageId) {
    }

	@Override
    public String getThemeColor() {
	    return "123";
    }

	@Override
    public void setThemeColor(String themeColor) {
    }

    @Override
    public void setClockCheck(boolean clockCheck) {
    }

    @Override
    public boolean getClockCheck() {
        // Clock checking is reported as off, and doClockCheck returns false for any user and
        // site.
        return false;
    }

    @Override
    public boolean doClockCheck(String userId, int siteId) {
        return false;
    }

    @Override
    public void setStrictClockCheck(boolean strictClockCheck) {

    }
}
