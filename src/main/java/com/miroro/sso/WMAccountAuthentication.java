package com.miroro.sso;

import com.miroro.store.wmsso.WMUser;

/**
 * Contract for the authentication backend: sign-in, session invalidation, local and server token
 * checks, clock checks, and per-app settings. TimedClockCheck calls doClockCheck and invalidate
 * only from AsyncTask background threads.
 */
public interface WMAccountAuthentication
{

    /**
     * The theme color is passed as a string, and this interface fixes no format for it.
     */
    public String getThemeColor();

    public void setThemeColor(String themeColor);

    /**
     * Attempt to authenticate the user with the given credentials
     * @param user - previously authenticated user
     * @param password - password for the user
     * @return - WMUser representation if successful
     */
    WMUser authenticate(WMUser user, String password);

    /**
     * Invalidate the user's current session on this device
     * @param user - WMUser representation of the authenticated user
     * @return - true if successful, false otherwise
     */
    boolean invalidate(WMUser user);

    /**
     * Checks the authenticity of the tokens locally, on this device
     * @param user - WMUser representation of the user to check
     * @return true if valid, false otherwise
     */
    boolean isTokenValid(WMUser user);

    /**
     * Checks the authenticity of the token remotely, on the server
     * @param user - WMUser representation of the user to check
     * @return true if valid, false otherwise
     */
    boolean isTokenValidAtServer(WMUser user);


    /**
     * Sets an external package id
     * @param packageId - 3rd party package identifier
     */
    void setPackageId(String packageId);


    /**
     * Sets whether to enforce strict clock sync
     * @param strict - true to enforce clock sync, false otherwise
     */
    void setStrictClockCheck(boolean strict);

    /**
     * Gets the last response.
     * @return Last response
     */
    String getResponse();

    /**
     * Get current environment 
     * @return Current environment
     */
    String getEnv();
    
    /**
     * Set App environment 
     * @param appenv App environment
     */
    void setAppEnv(String appenv);

    /**
     * Get biometric preference
     * @return IsBiometricEnabled
     */
    boolean getBiometricPref();

    /**
     * Set Biometric preference
     * @param biometricPref
     */
    void setBiometricPref(boolean biometricPref);

    /**
     * set Clock Check
     * @param clockCheck
     */
    void setClockCheck(boolean clockCheck);

    /**
     * get Clock Check
     * @return clockCheck
     */
    boolean getClockCheck();

    /**
     * Performs a clock check for the given user
     * @param userId the user id to check on
     * @param siteId the site id for the user
     * @return true if valid, false otherwise
     */
    boolean doClockCheck(String userId, int siteId);
}
