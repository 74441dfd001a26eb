/*
 * Provides named loggers whose output goes to registered listeners, to Android logcat and, when a
 * log directory is set, to a daily text file. Levels are set statically per name prefix in a
 * shared map. Each instance caches its resolved level and recomputes it only after a shared
 * version counter has moved, and the map's monitor guards both. A call passes the level check, is
 * formatted, goes to every listener, then to logcat and the file. When logcat throws a "not
 * mocked" error, the line is printed to standard output or standard error instead.
 */
package org.bitbucket.selmezo.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simple logger by tag name, can disable log by tag name.
 */
public class KLLogger {
    private static List<OnLogListener> listeners = new CopyOnWriteArrayList<>(); // logged to from any thread
    /**
     * Level used by any logger whose name matches no key in logLevels.
     */
    private static LogSeverity minimumLogSeverity = LogSeverity.INFO;
    private static File logDir = null;
    private static String tagPrefix;
    /**
     * Keys are name prefixes, matched with startsWith against a logger's name, so a package name
     * covers every class under it.
     */
    private static final Map<String, KLLogger.LogSeverity> logLevels = new HashMap<>(); // name, log level
    /**
     * Bumped on every setLogLevel and setMinimumLogSeverity so that each logger's cached level is
     * recomputed on its next check.
     */
    private static int logLevelsVersion = 0;

    /**
     * Per-instance cache of the resolved level, read and written only under the logLevels lock in
     * getCurrentLogLevel.
     */
    private KLLogger.LogSeverity currentLogLevel;
    private int lastLogLevelsVersion = 0;
    private String name;

    public static void setLogLevel(String name, KLLogger.LogSeverity severity) {
        synchronized (logLevels) {
            logLevels.put(name, severity);
            logLevelsVersion++;
        }
    }

    public static void setMinimumLogSeverity(LogSeverity minimumLogSeverity) {
        synchronized (logLevels) {
            KLLogger.minimumLogSeverity = minimumLogSeverity;
            logLevelsVersion++;
        }
    }

    public static void addListener(OnLogListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnLogListener listener) {
        listeners.remove(listener);
    }

    public static void setTagPrefix(String tagPrefix) {
        KLLogger.tagPrefix = tagPrefix;
    }

    public static void setLogDir(File logDir) {
        KLLogger.logDir = logDir;
    }

    public static File getLogDir() {
        return logDir;
    }

    /**
     * Removes only files ending in .log whose last-modified time is older than the given number of
     * days; a null directory or days below 1 makes this a no-op.
     */
    public static void deleteOldLogs(final int days) {
        if (getLogDir() == null || days < 1) return;
        File[] logs = getLogDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });
        if (logs == null) return; // log dir not created yet or not readable
        for (File file : logs) {
            // The 24L factor keeps the product in long arithmetic, so days=30 gives 2,592,000,000
            // ms instead of overflowing an int.
            if (System.currentTimeMillis() - file.lastModified() > days * 24L * 60L * 60L * 1000L) {
                file.delete();
            }
        }
    }


    public interface OnLogListener {
        void onLog(String tag, LogSeverity severity, String message, Throwable throwable);
    }

    public enum LogSeverity {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    public KLLogger(String name) {
        this.name = name;
    }

    public KLLogger(Class<?> clazz) {
        // A null class gives a null name.
        this(clazz == null ? null : clazz.getName());
    }

    /**
     * Check is enabled log with specified $severity
     * @param severity
     * @return TRUE if enabled, FALSE overwise
     */
    public boolean isLogEnabled(LogSeverity severity) {
        // Compares enum ordinals (VERBOSE=0 up to ERROR=4); with a current level of INFO (2),
        // DEBUG (1) is rejected and WARNING (3) passes, and a null severity is always rejected.
        return severity != null && severity.ordinal() >= getCurrentLogLevel().ordinal();
    }

    public LogSeverity getCurrentLogLevel() {
        synchronized (logLevels) {
            // Resolves again on first use or whenever setLogLevel or setMinimumLogSeverity has run
            // since the last resolution.
            if (currentLogLevel == null
                    || lastLogLevelsVersion < logLevelsVersion) {
                currentLogLevel = null;
                List<String> keys = new ArrayList<>(logLevels.keySet());
                // longest (most specific) names first
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(o2.length()).compareTo(o1.length());
                    }
                });
                for (String key : keys) {
                    // This is a plain string prefix test, so the key "org.a" also matches
                    // "org.ab.Foo".
                    if (name.startsWith(key)) {
                        // so! this class can be enabled
                        currentLogLevel = logLevels.get(key);
                        break;
                    }
                }
                if (currentLogLevel == null) { // not found
                    currentLogLevel = minimumLogSeverity;
                }
                // Records the version seen, so the cached level is reused until the next
                // setLogLevel or setMinimumLogSeverity.
                lastLogLevelsVersion = logLevelsVersion;
            }
            return currentLogLevel;
        }
    }

    public void verbose(String message, Object... format) {
        log(LogSeverity.VERBOSE, message, null, format);
    }

    public void debug(String message, Object... format) {
        log(LogSeverity.DEBUG, message, null, format);
    }

    public void info(String message, Object... format) {
        log(LogSeverity.INFO, message, null, format);
    }

    public void warning(String message, Object... format) {
        log(LogSeverity.WARNING, message, null, format);
    }

    public void error(String message, Object... format) {
        error(message, null, format);
    }

    public void error(String message, Throwable throwable, Object... format) {
        log(LogSeverity.ERROR, message, throwable, format);
    }


    /**
     * Joins the prefix and the name with a colon: prefix "App" and name "com.x.Foo" give
     * "App:com.x.Foo". Without a prefix the tag is just the name, and with neither it is "".
     */
    public String getTag() {
        String tag = "";
        if (tagPrefix != null && !tagPrefix.isEmpty()) {
            tag += tagPrefix;
        }
        if (name != null) {
            if (!tag.isEmpty()) {
                tag += ":";
            }
            tag += name;
        }
        return tag;
    }


    /**
     * Main logic of log method. String will be formatted if format arguments are given.
     * @param severity
     * @param message
     * @param throwable
     * @param format
     */
    public void log(LogSeverity severity, String message, Throwable throwable, Object... format) {
        if (!isLogEnabled(severity)) return; // do nothing
        // String.format runs only when arguments are given, so a message containing '%' and logged
        // without arguments is passed through unchanged.
        if (format != null && format.length > 0) {
            message = String.format(message, format);
        }

        String tag = getTag();

        // Listeners get the formatted message and the tag before logcat is written, and this loop
        // runs even when logcat later throws.
        for (OnLogListener listener : listeners) {
            if (listener != null) {
                listener.onLog(tag, severity, message, throwable);
            }
        }
        try {
            switch (severity) {
                case VERBOSE:
                    android.util.Log.v(tag, message);
                    break;
                case DEBUG:
                    android.util.Log.d(tag, message);
                    break;
                case INFO:
                    android.util.Log.i(tag, message);
                    break;
                case WARNING:
                    android.util.Log.w(tag, message);
                    break;
                case ERROR:
                    // Only ERROR passes the throwable to logcat. For the other levels the stack
                    // trace appears only in the file line and in the fallback output.
                    android.util.Log.e(tag, message, throwable);
                    break;
            }
            if (logDir != null) {
                writeFile(createFileLogMessage(severity, tag, message, throwable));
            }
        }  catch (Exception e) {
            // in unit tests android.util.Log throws exception
            String msg = "";
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }
            if (msg.contains("not mocked")) {
                String str = createFileLogMessage(severity, tag, message, throwable);
                if (severity == LogSeverity.ERROR) {
                    System.err.println(str);
                } else {
                    System.out.println(str);
                }
            } else {
                // Any other failure, including one from writeFile's callers, is reported to logcat
                // as an error line instead of being rethrown.
                android.util.Log.e(tag, "Error during log: " + msg);
            }
        }
    }

    /**
     * Builds one line such as "<timestamp> WARNING App:Foo: text", with the throwable's printed
     * stack trace appended after a newline. A new SimpleDateFormat is made per call, so no
     * formatter instance is shared between threads.
     */
    public static String createFileLogMessage(LogSeverity severity, String tag, String message, Throwable throwable) {
        String msg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                + " " + severity.toString() + " " + tag + ": " + message;
        if (throwable != null) {
            msg += "\n" + throwableToString(throwable);
        }
        return msg;
    }

    public static String throwableToString(Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    private void writeFile(String message) {
        try {
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    // Clearing the static directory turns file output off for every logger until
                    // setLogDir is called again.
                    logDir = null;
                    return;
                }
            }
            File logFile = getCurrentFile();
            // Appends when today's file exists and creates it otherwise. Each message gets its own
            // trailing newline and is encoded with the platform default charset.
            FileOutputStream out = new FileOutputStream(logFile, logFile.exists());
            message += "\n";
            try {
                out.write(message.getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name is the trimmed tag prefix, or "kl-logger" when the prefix is null or blank,
     * followed by "-", the date in yyyy-MM-dd form and ".log". A new file therefore starts each
     * day, and deleteOldLogs can prune these files.
     */
    public static File getCurrentFile() {
        String tag = tagPrefix == null ? "" : tagPrefix;
        tag = tag.trim();
        String fileName;
        if (tag.isEmpty()) {
            fileName = "kl-logger";
        } else {
            fileName = tag;
        }
        fileName += "-" + KLDateUtils.formatDateTime(new Date(), "yyyy-MM-dd", Locale.US) + ".log";

        return new File(logDir, fileName);
    }
}
