package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.miroro.http.HttpClient;
import com.miroro.store.wmsso.WMUser;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * Authentication against the sign-in server, reached through {@link HttpClient} with JSON bodies
 * posted to {@code <base>/sso/authenticate}, {@code /sso/validate}, {@code /sso/invalidate} and
 * {@code /sso/clockcheck}. The base URL is the system property miroro.ssoBaseUrl, else the string
 * resource sso_base_url. The settings live in the "com.miroro.sso.app" preferences, because the
 * factory hands every caller a new instance.
 */
public class WMAccountAuthenticationMESImpl implements WMAccountAuthentication {
    private static final String TAG = "WMAcctAuthMESImpl";
    private static final String PREFS = "com.miroro.sso.app";
    private static final Map<String, String> HEADERS = Collections.singletonMap("Content-Type", "application/json");

    private final Context context;
    private final SharedPreferences prefs;
    private final HttpClient httpClient = new HttpClient();
    private String response;

    public WMAccountAuthenticationMESImpl(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * On success the user gets its token, refresh token, expiry, validity and additional data, and
     * the domain, sub-domain and country the server sends back. On failure authenticationState is
     * "FAILED" and the message is in getResponse() and authenticationResultMsg.
     */
    @Override
    public WMUser authenticate(WMUser user, String password) {
        JSONObject answer = post("/sso/authenticate", "userId", user.getUserId(), "password", password,
                "domain", user.getDomain(), "subDomain", user.getSubDomain(), "countryCode", user.getCountryCode(),
                "siteId", user.getSiteId(), "packageId", prefs.getString("packageId", null));
        if (answer != null && !TextUtils.isEmpty(answer.optString("token"))) {
            user.setToken(answer.optString("token"));
            user.setRefreshToken(answer.optString("refreshToken", null));
            user.setExpiresAt(answer.optLong("expiresAt"));
            user.setValidity(answer.optLong("validity"));
            user.setAdditional(answer.optJSONObject("additional"));
            user.setDomain(answer.optString("domain", user.getDomain()));
            user.setSubDomain(answer.optString("subDomain", user.getSubDomain()));
            user.setCountryCode(answer.optString("countryCode", user.getCountryCode()));
            user.setAuthenticationState(null);
        } else {
            user.setAuthenticationState("FAILED");
        }
        user.setAuthenticationResultMsg(response);
        return user;
    }

    @Override
    public boolean invalidate(WMUser user) {
        JSONObject answer = post("/sso/invalidate", "userId", user.getUserId(), "token", user.getToken());
        return answer != null && answer.optBoolean("invalidated");
    }

    /**
     * True while the user has a token and its expiry is still ahead.
     */
    @Override
    public boolean isTokenValid(WMUser user) {
        return !TextUtils.isEmpty(user.getToken()) && user.getExpiresAt() != null
                && user.getExpiresAt() > System.currentTimeMillis();
    }

    @Override
    public boolean isTokenValidAtServer(WMUser user) {
        JSONObject answer = post("/sso/validate", "userId", user.getUserId(), "token", user.getToken());
        return answer != null && answer.optBoolean("valid");
    }

    /**
     * Asks whether the user is clocked in at the site. When the server cannot be asked, the check
     * passes unless the clock check is strict.
     */
    @Override
    public boolean doClockCheck(String userId, int siteId) {
        JSONObject answer = post("/sso/clockcheck", "userId", userId, "siteId", siteId);
        if (answer == null) {
            return !prefs.getBoolean("strictClockCheck", false);
        }
        return answer.optBoolean("clockedIn");
    }

    /**
     * Posts the name/value pairs as a JSON object and returns the server's JSON answer, or null
     * when the call fails. Either way getResponse() then holds the answer's message or the error.
     */
    private JSONObject post(String path, Object... namesAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            JSONObject answer = new JSONObject(httpClient.post(baseUrl() + path, HEADERS, body.toString()).getResponse());
            response = answer.optString("message");
            return answer;
        } catch (Exception e) {
            Log.e(TAG, "Call to sign-in server " + path + " failed", e);
            response = e.getMessage();
            return null;
        }
    }

    private String baseUrl() {
        String url = System.getProperty("miroro.ssoBaseUrl");
        if (url == null) {
            url = context.getString(context.getResources().getIdentifier("sso_base_url", "string", context.getPackageName()));
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public String getThemeColor() {
        return prefs.getString("themeColor", null);
    }

    @Override
    public void setThemeColor(String themeColor) {
        prefs.edit().putString("themeColor", themeColor).apply();
    }

    @Override
    public void setPackageId(String packageId) {
        prefs.edit().putString("packageId", packageId).apply();
    }

    @Override
    public void setStrictClockCheck(boolean strict) {
        prefs.edit().putBoolean("strictClockCheck", strict).apply();
    }

    /**
     * "PROD" unless an environment was set.
     */
    @Override
    public String getEnv() {
        return prefs.getString("env", "PROD");
    }

    @Override
    public void setAppEnv(String appenv) {
        prefs.edit().putString("env", appenv).apply();
    }

    @Override
    public boolean getBiometricPref() {
        return prefs.getBoolean("biometricPref", true);
    }

    @Override
    public void setBiometricPref(boolean biometricPref) {
        prefs.edit().putBoolean("biometricPref", biometricPref).apply();
    }

    @Override
    public void setClockCheck(boolean clockCheck) {
        prefs.edit().putBoolean("clockCheck", clockCheck).apply();
    }

    @Override
    public boolean getClockCheck() {
        return prefs.getBoolean("clockCheck", false);
    }
}
