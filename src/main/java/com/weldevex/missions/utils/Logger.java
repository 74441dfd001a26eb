/*
 * Gives the whole app one set of static log calls, one per level, each passed straight to the
 * shared KLLogger; the two-argument logE also passes on the throwable.
 */
package com.weldevex.missions.utils;

import org.bitbucket.selmezo.android.utils.KLLogger;

/**
 * Static app log, written through one KLLogger named after this class.
 */
public class Logger {
	private static final KLLogger logger = new KLLogger(Logger.class);

	public static void logV(String message) {
		logger.verbose(message);
	}

	public static void logD(String message) {
		logger.debug(message);
	}

	public static void logW(String message) {
		logger.warning(message);
	}

	public static void logE(String message) {
		logger.error(message);
	}

	public static void logE(String message, Throwable throwable) {
		logger.error(message, throwable);
	}
}
