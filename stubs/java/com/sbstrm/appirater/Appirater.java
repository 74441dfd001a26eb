// Stand-in for the sbstrm Appirater store rating prompt (not served by any registry): only the members this app calls.
package com.sbstrm.appirater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps count of the app's launches; it shows no rating prompt.
 */
public class Appirater {
    private static final String PREFS_NAME = "appirater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAUNCH_COUNT, prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }
}
