/*
 * Each store method writes one key with apply(), which commits to disk asynchronously, and each
 * getter reads that key back. Dates are stored as epoch milliseconds.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Stores clock-check times and the last OAuth token in the private "com.miroro.sso.app"
 * preferences file.
 */
public class TimeSharedPrefs
{
    Context mContext;
    SharedPreferences prefs;

    public TimeSharedPrefs(Context context)
    {
        mContext = context;
        prefs = mContext.getSharedPreferences(
                "com.miroro.sso.app", Context.MODE_PRIVATE);
    }

    public void storeLastTimeCheck(Date lastTimeCheck)
    {
        prefs.edit().putLong("timeSinceClockCheck", lastTimeCheck.getTime()).apply();
    }

    public Date getLastTimeCheck()
    {
        // A missing value yields Date(0), the epoch, so a check that never happened reads as a
        // very old time.
        return new Date(prefs.getLong("timeSinceClockCheck", 0));
    }

    public void storeLastOAuthToken(String oAuthToken) { prefs.edit().putString("oAuthToken", oAuthToken).apply(); }

    /**
     * Returns null when no token has been stored.
     */
    public String getLastOAuthToken() {return prefs.getString("oAuthToken", null);}

    /**
     * Uses the key "lastClockCheck", which is separate from the "timeSinceClockCheck" key used by
     * storeLastTimeCheck.
     */
    public void storeTimeLastClockCheck(Date timeOfLastClockCheck)
    {
        prefs.edit().putLong("lastClockCheck", timeOfLastClockCheck.getTime()).apply();
    }

    public Date getTimeLastClockCheck()
    {
        return new Date(prefs.getLong("lastClockCheck", 0));
    }
}
