package com.weldevex.missions;

import android.app.Application;

import org.bitbucket.selmezo.android.utils.KLLogger;

import java.io.File;

import cz.brasavio.bluebirdscannerlib.BluebirdScanner;

/**
 * The app's start: settings context, log files, database, image loader, location and the
 * Bluebird scanner (only on a Bluebird device, see Config.isBluebirdDevice).
 */
public class SSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Config.setApplicationContext(this);
		KLLogger.setLogDir(new File(getFilesDir(), "logs"));
		SSDatabaseHelper.init(this);
		SSImageLoader.init(this);
		SSLocationManager.init(this);
		BluebirdScanner.getInstance().init(this, Config.isBluebirdDevice());
	}
}
