package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This class stores all the shared preferences for biometrics
 */
public class WMBiometricSharedPref {

    /**
     * These fields only mirror the last values set through this instance. They start false and are
     * never read from prefs.
     */
    String TAG = "WMBiometricSharedPref";
    boolean isOptInKey;
    boolean firstPromptBiometric;

    /**
     * Logs the current biometric flags
     */
    public WMBiometricSharedPref(){
        // At construction both flags still hold their default of false.
        Log.d("WMBiometricSharedPref", "User want biometric: " + isOptInKey);
        Log.d(TAG, "User ask if want biometric " + firstPromptBiometric);
    }

    /**
     * This function gets if the user opted in to biometric login
     * @param context The context of the calling activity
     * @return the stored opt-in flag, false by default
     */
    public boolean getUserBiometricInfo(Context context){
        // Every value in this class lives in the "com.miroro.sso.app" prefs file. The opt-in flag
        // defaults to false when it was never set.
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getBoolean("isOptIn", false);
    }

    /**
     * This function sets if the user opted in to biometric login
     * @param isOptIn the opt-in flag to store
     * @param context The context of the calling activity
     */
    public void setUserBiometricInfo(boolean isOptIn, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        isOptInKey = isOptIn;
        sharedPreferences.edit().putBoolean("isOptIn",isOptIn).apply();
    }

    /**
     * This function gets the biometric preference of the user
     * @param context The context of the calling activity
     * @return the stored preference, true by default
     */
    public boolean getUserBiometricPref(Context context){
        // The preference defaults to true when it was never set.
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getBoolean("bioPref", true);
    }

    /**
     * This function sets the biometric preference of the user
     * @param askBiometricAllowed
     * @param context The context of the calling activity
     */
    public void setUserBiometricPref(boolean askBiometricAllowed, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        firstPromptBiometric = askBiometricAllowed;
        sharedPreferences.edit().putBoolean("bioPref",askBiometricAllowed).apply();
    }

    /**
     * This function sets the userCreds for the auth request
     * @param userName
     * @param password
     * @param domain
     * @param siteId
     * @param countryCode
     * @param context
     */
    public void storeUserCreds(String userName, String password, String domain, String siteId, String countryCode, Context context){
        // Each field is written by its own apply(), and only the password is encrypted before
        // storing.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("username", userName).apply();
        sharedPreferences.edit().putString("password", encryptPassword(password, context)).apply();
        sharedPreferences.edit().putString("domain", domain).apply();
        sharedPreferences.edit().putString("siteId", siteId).apply();
        sharedPreferences.edit().putString("countryCode", countryCode).apply();
    }

    /**
     * This function gets the userName for the auth request
     * @param context
     * @return username
     */
    public String getUsername(Context context) {
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getString("username", "");
    }

    /**
     * This function gets the password for the auth request
     * @param context
     * @return password
     */
    public String getPassword(Context context) {
        String stored = context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getString("password", "");
        // A missing or empty password returns "" without any decryption.
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            WMCrypto decrypter = new WMCryptoKeystoreImpl();
            decrypter.setContext(context);
            String decrypted = decrypter.decrypt(stored);
            // Returns the stored text as it is when decryption gives null or throws.
            return decrypted != null ? decrypted : stored;
        } catch (RuntimeException e) {
            // values written before encryption was applied are returned as stored
            return stored;
        }
    }

    private String encryptPassword(String password, Context context) {
        // null and empty values are stored as given, and getPassword hands them back without
        // decrypting.
        if (password == null || password.isEmpty()) {
            return password;
        }
        WMCrypto encrypter = new WMCryptoKeystoreImpl();
        encrypter.setContext(context);
        return encrypter.encrypt(password);
    }

    /**
     * This function gets the domain for the auth request
     * @param context
     * @return domain
     */
    public String getDomain(Context context) {
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getString("domain", "");
    }

    /**
     * This function gets the siteId for the auth request
     * @param context
     * @return siteId
     */
    public String getSiteId(Context context) {
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getString("siteId", "");
    }

    /**
     * This function gets the country code for the auth request
     * @param context
     * @return countryCode
     */
    public String getCountryCode(Context context) {
        return context.getSharedPreferences("com.miroro.sso.app", Context.MODE_PRIVATE)
                .getString("countryCode", "");
    }
}
