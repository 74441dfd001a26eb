/*
 * Keeps the application context in a static field and reads settings through it: each server,
 * storage and device setting takes a Java system property when one is set and otherwise a string
 * or boolean resource. setApplicationContext has to run before any method here that reads
 * applicationContext, or that method throws a NullPointerException. The rest are build constants,
 * network checks that may show a warning dialog, typed writes to one private SharedPreferences
 * file, and the text of an email footer.
 */
package com.weldevex.missions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.weldevex.missions.model.entity.User;
import com.weldevex.missions.ui.TutorialActivityMissions;
import com.weldevex.missions.ui.user.LoginActivityMissions;
import com.weldevex.missions.ui.user.SignUpActivityMissions;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyUtils;

/**
 * App-wide settings and helpers. Server addresses, the blob storage account and the Bluebird
 * flag are settings: a Java system property (missions.*) wins over the resource in
 * res/values/config.xml.
 */
public class Config {

	/**
	 * Null until setApplicationContext runs; SSApplication.onCreate sets it before anything else.
	 */
	private static Context applicationContext;

	public static void setApplicationContext(Context context) {
		// Only the application context is stored, so this static field never holds on to an
		// activity.
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	private static String getSetting(String property, int resId) {
		// Only a missing property (null) falls back to the resource; a property set to an empty
		// string still wins over it.
		String value = System.getProperty(property);
		return value != null ? value : applicationContext.getString(resId);
	}

	// settings

	public static String getBaseUrl() {
		return getSetting("missions.baseUrl", R.string.config_base_url);
	}

	public static String getBasePath() {
		return getSetting("missions.basePath", R.string.config_base_path);
	}

	public static String getHomeBaseApiBaseUrl() {
		return getSetting("missions.homeBaseApiBaseUrl", R.string.config_home_base_api_base_url);
	}

	public static String getAzureConnectionString() {
		return getSetting("missions.azureConnectionString", R.string.config_azure_connection_string);
	}

	public static String getAzureContainer() {
		return getSetting("missions.azureContainer", R.string.config_azure_container);
	}

	/**
	 * Whether this device is a Bluebird handheld with its scan engine.
	 */
	public static boolean isBluebirdDevice() {
		// Once the property is set, the resource is not read: Boolean.parseBoolean is true only
		// for "true" in any case, so a value such as "yes" gives false.
		String value = System.getProperty("missions.bluebird");
		return value != null ? Boolean.parseBoolean(value) : applicationContext.getResources().getBoolean(R.bool.config_bluebird);
	}

	// build

	public static String getAppVersion() {
		try {
			// A lookup failure gives an empty string, so the email footer then reads just
			// "Missions " with no version.
			return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isDebug(Context context) {
		// Tests the debuggable bit of the application's flags, so it reflects the build that is
		// installed.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * This build is neither a test nor a demo build, and shows only the missions.
	 */
	public static boolean isTest() {
		return false;
	}

	public static boolean isDemo() {
		return false;
	}

	public static boolean isOnlyMissions() {
		return true;
	}

	public static Class<?> getTutorialActivityClass() {
		return TutorialActivityMissions.class;
	}

	public static Class<?> getLoginActivityClass() {
		return LoginActivityMissions.class;
	}

	public static Class<?> getSignUpActivityClass() {
		return SignUpActivityMissions.class;
	}

	// network

	/**
	 * With the "wifiOnlyUploads" preference on only Wi-Fi counts, otherwise any network.
	 */
	public static boolean isCustomNetworkAvailable() {
		// Reads the same file that savePreference writes; an absent key counts as false, so any
		// network is then accepted.
		if (getPreferences(applicationContext).getBoolean("wifiOnlyUploads", false)) {
			return MyUtils.isWifiAvailable(applicationContext);
		}
		return MyUtils.isNetworkAvailable(applicationContext);
	}

	public static boolean checkNetworkAvailable(Context context) {
		return checkNetworkAvailable(context, context.getString(R.string.errorinternetconnmsg));
	}

	/**
	 * Shows the message when there is no network.
	 */
	public static boolean checkNetworkAvailable(Context context, String message) {
		// A connected device returns true without any dialog; only the failing path shows a
		// warning titled with R.string.errorinternetconn.
		if (MyUtils.isNetworkAvailable(context)) {
			return true;
		}
		MyAlertDialog.showMessage(context, MyAlertDialog.MyAlertDialogType.WARNING, context.getString(R.string.errorinternetconn), message);
		return false;
	}

	// preferences

	public static SharedPreferences getPreferences(Context context) {
		// Every read and write in this class goes through this one file, named as the package name
		// plus "_preferences", so they share keys.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static void savePreference(Context context, String key, boolean value) {
		// apply() updates the in-memory copy at once and writes to disk in the background, so a
		// read right afterwards already sees the new value.
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void savePreference(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static void savePreference(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).apply();
	}

	/**
	 * Appended to emails: app version, device and the signed-in user.
	 */
	public static String createEmailFooter() {
		// Starts with two newlines and a "--" line, followed by "Missions <version>" and
		// "<manufacturer> <model>, Android <release>".
		String footer = String.format("\n\n--\nMissions %s\n%s %s, Android %s", getAppVersion(),
				Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
		// The email line is added only while a user is signed in; with nobody signed in the footer
		// ends at the device line.
		if (User.getLoggedUser() != null) {
			footer += "\n" + User.getLoggedUser().getEmail();
		}
		return footer;
	}
}
