/*
 * Stores one user as an encrypted JSON string under a single key of a private preferences file.
 * File and crypto work run on background tasks, and results reach the given callbacks in
 * onPostExecute. getUser and saveUser both need setContext first and otherwise fail at once
 * through onError. Reading decrypts the string and rebuilds the user field by field. Saving stages
 * removal of the old entry, then writes the new encrypted string and commits.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.miroro.store.wmsso.WMUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the Shared Prefs implementation which stores and retrieves the {@link WMUser} to shared preferences.
 */
public class WMAccountStoreSharedPrefsImpl implements WMAccountStore {
    private static final String PREFS = "WMAccount";
    private static final String TAG = "WMAcctStoreSharedPrefs";


    private static final String KEY_PREFS_WM_USER = "wmUser";
    private static final String KEY_PREFS_USERID = "userId";
    private static final String KEY_PREFS_SUBDOMAIN = "subDomain";
    private static final String KEY_PREFS_TOKEN = "token";
    private static final String KEY_PREFS_DOMAIN = "domain";
    private static final String KEY_PREFS_COUNTRY = "country";
    private static final String KEY_PREFS_SITE_NBR = "siteNbr";
    private static final String KEY_PREFS_EXPIRES = "expires";
    private static final String KEY_PREFS_ADDITIONAL = "additional";

    /**
     * Keys cleared before each save. Only the user entry is listed, because every field lives
     * inside that one JSON value.
     */
    private static final String[] prefsKeys = {KEY_PREFS_WM_USER};

    private Context context;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void getUser(GetUserResult result) {
        // Without a context the error is reported before this method returns, unlike the task
        // path, which reports later.
        if (context != null) {
            new GetUserTask().execute(result);
        } else {
            result.onError(new Error("context not set on account store"));
        }
    }

    @Override
    public void saveUser(WMUser user, SaveUserResult result) {
        if (context != null) {
            if (user != null) {
                // A null user is rejected here because the task reads its fields.
                new SaveUserTask().execute(new SaveUserParams(user, result));
            } else {
                result.onError(new Error("user object to save is null"));
            }
        } else {
            result.onError(new Error("context not set on account store"));
        }
    }

    /**
     * Removals are only staged on the editor. If building the JSON fails, commit is never reached
     * and the old entry stays.
     */
    private void clean(SharedPreferences.Editor editor) {
        for (String key : prefsKeys) {
            editor.remove(key);
        }
    }

    /**
     * Each getUser call creates a new task, because an AsyncTask can run only once.
     */
    private class GetUserTask extends AsyncTask<GetUserResult, Void, WMUser> {
        GetUserResult result;
        Error error;

        @Override
        protected WMUser doInBackground(GetUserResult... results) {
            result = results[0];
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            // A missing entry is not an error: the callback gets onSuccess with null.
            String userJsonString = prefs.getString(KEY_PREFS_WM_USER, null);
            if (userJsonString != null) {
                WMCrypto decrypter = new WMCryptoKeystoreImpl();
                decrypter.setContext(context);
                userJsonString = decrypter.decrypt(userJsonString);
                try {
                    JSONObject userJson = new JSONObject(userJsonString);

                    WMUser wmUser = new WMUser();
                    // getString throws JSONException when userId, domain or country is missing,
                    // and that becomes the reported error. Token and subdomain use optString,
                    // which gives an empty string when absent.
                    wmUser.setUserId(userJson.getString(KEY_PREFS_USERID));
                    wmUser.setToken(userJson.optString(KEY_PREFS_TOKEN));
                    wmUser.setDomain(userJson.getString(KEY_PREFS_DOMAIN));
                    wmUser.setSubDomain(userJson.optString(KEY_PREFS_SUBDOMAIN));
                    wmUser.setCountryCode(userJson.getString(KEY_PREFS_COUNTRY));
                    // Site number and expiry are optional and are set only when their keys are
                    // present.
                    if (userJson.has(KEY_PREFS_SITE_NBR)) {
                        wmUser.setSiteId(userJson.getLong(KEY_PREFS_SITE_NBR));
                    }
                    if (userJson.has(KEY_PREFS_EXPIRES)) {
                        wmUser.setExpiresAt(userJson.getLong(KEY_PREFS_EXPIRES));
                    }
                    // optJSONObject gives null when the key is missing or does not hold an object.
                    wmUser.setAdditional(userJson.optJSONObject(KEY_PREFS_ADDITIONAL));

                    return wmUser;
                } catch (JSONException e) {
                    // the decrypted json holds the token, so it is kept out of the message
                    error = new Error("error parsing userJson string as json", e);
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(WMUser wmUser) {
            super.onPostExecute(wmUser);
            // An error takes precedence. Otherwise onSuccess gets the user, which may be null.
            if (error != null) {
                result.onError(error);
                return;
            }
            result.onSuccess(wmUser);
        }
    }

    private class SaveUserTask extends AsyncTask<SaveUserParams, Void, Void> {
        SaveUserResult result;

        @Override
        protected Void doInBackground(SaveUserParams... paramsSet) {
            // Kept in a field so onPostExecute can reach the callback.
            result = paramsSet[0].result;
            WMUser wmUser = paramsSet[0].user;

            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            clean(editor);

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put(KEY_PREFS_USERID, wmUser.getUserId());
                // A null value makes JSONObject.put drop the key. A token cleared at sign-out is
                // therefore read back as an empty string.
                jsonObject.put(KEY_PREFS_TOKEN, wmUser.getToken());
                jsonObject.put(KEY_PREFS_DOMAIN, wmUser.getDomain());
                jsonObject.put(KEY_PREFS_COUNTRY, wmUser.getCountryCode());
                jsonObject.put(KEY_PREFS_SUBDOMAIN, wmUser.getSubDomain());
                // A null, zero or negative site id is left out, so reading back leaves the site id
                // unset.
                if (wmUser.getSiteId() != null && wmUser.getSiteId() > 0) {
                    jsonObject.put(KEY_PREFS_SITE_NBR, wmUser.getSiteId());
                }
                jsonObject.put(KEY_PREFS_EXPIRES, wmUser.getExpiresAt());
                jsonObject.put(KEY_PREFS_ADDITIONAL, wmUser.getAdditional());

                String userJsonString = jsonObject.toString();

                // encrypt the user json before storing it
                WMCrypto encrypter = new WMCryptoKeystoreImpl();
                encrypter.setContext(context);
                userJsonString = encrypter.encrypt(userJsonString);

                editor.putString(KEY_PREFS_WM_USER, userJsonString);
                // commit blocks until the write finishes, and this runs off the main thread.
                editor.commit();
            } catch (JSONException e) {
                result.onError(new Error("error converting wmuser to json", e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            result.onSuccess();
        }
    }

    /**
     * Pairs the user with its callback because AsyncTask.execute takes values of a single
     * parameter type.
     */
    private class SaveUserParams {
        public WMUser user;
        public SaveUserResult result;

        public SaveUserParams(WMUser user, SaveUserResult result) {
            this.user = user;
            this.result = result;
        }
    }
}
