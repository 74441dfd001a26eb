/*
 * Bridges the SLF4J Logger API onto KLLogger. It maps trace to VERBOSE, debug to DEBUG, info to
 * INFO, warn to WARNING and error to ERROR, and each isXEnabled check asks the wrapped logger for
 * that level. SLF4J "{}" placeholders are filled by MessageFormatter before the text reaches
 * KLLogger. KLLogger then receives no format arguments, so it never applies String.format to the
 * result. Markers are ignored through the base class.
 */
package org.bitbucket.selmezo.android.utils;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class KLLoggerSlf4JAdapter extends MarkerIgnoringBase {
    private KLLogger logger;

    public KLLoggerSlf4JAdapter(String name) {
        // Sets the base class's name field, which SLF4J's getName returns, in addition to the
        // KLLogger name.
        this.name = name;
        this.logger = new KLLogger(name);
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isLogEnabled(KLLogger.LogSeverity.VERBOSE);
    }

    @Override
    public void trace(String s) {
        logger.verbose(s);
    }

    @Override
    public void trace(String s, Object o) {
        // Formatting happens before KLLogger checks the level, so a disabled trace call still pays
        // for building the string.
        logger.verbose(MessageFormatter.format(s, o).getMessage());
    }

    @Override
    public void trace(String s, Object o, Object o1) {
        logger.verbose(MessageFormatter.format(s, o, o1).getMessage());
    }

    @Override
    public void trace(String s, Object... objects) {
        logger.verbose(MessageFormatter.arrayFormat(s, objects).getMessage());
    }

    @Override
    public void trace(String s, Throwable throwable) {
        // The throwable is not forwarded; only the plain message is logged at VERBOSE.
        logger.verbose(s);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isLogEnabled(KLLogger.LogSeverity.DEBUG);
    }

    @Override
    public void debug(String s) {
        logger.debug(s);
    }

    @Override
    public void debug(String s, Object o) {
        logger.debug(MessageFormatter.format(s, o).getMessage());
    }

    @Override
    public void debug(String s, Object o, Object o1) {
        logger.debug(MessageFormatter.format(s, o, o1).getMessage());
    }

    @Override
    public void debug(String s, Object... objects) {
        logger.debug(MessageFormatter.arrayFormat(s, objects).getMessage());
    }

    @Override
    public void debug(String s, Throwable throwable) {
        // As with trace, info and warn, the throwable is dropped at this level.
        logger.debug(s);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isLogEnabled(KLLogger.LogSeverity.INFO);
    }

    @Override
    public void info(String s) {
        logger.info(s);
    }

    @Override
    public void info(String s, Object o) {
        logger.info(MessageFormatter.format(s, o).getMessage());
    }

    @Override
    public void info(String s, Object o, Object o1) {
        logger.info(MessageFormatter.format(s, o, o1).getMessage());
    }

    @Override
    public void info(String s, Object... objects) {
        logger.info(MessageFormatter.arrayFormat(s, objects).getMessage());
    }

    @Override
    public void info(String s, Throwable throwable) {
        logger.info(s);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isLogEnabled(KLLogger.LogSeverity.WARNING);
    }

    @Override
    public void warn(String s) {
        logger.warning(s);
    }

    @Override
    public void warn(String s, Object o) {
        logger.warning(MessageFormatter.format(s, o).getMessage());
    }

    @Override
    public void warn(String s, Object... objects) {
        logger.warning(MessageFormatter.arrayFormat(s, objects).getMessage());
    }

    @Override
    public void warn(String s, Object o, Object o1) {
        logger.warning(MessageFormatter.format(s, o, o1).getMessage());
    }

    @Override
    public void warn(String s, Throwable throwable) {
        logger.warning(s);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isLogEnabled(KLLogger.LogSeverity.ERROR);
    }

    @Override
    public void error(String s) {
        logger.error(s);
    }

    @Override
    public void error(String s, Object o) {
        logger.error(MessageFormatter.format(s, o).getMessage());
    }

    @Override
    public void error(String s, Object o, Object o1) {
        logger.error(MessageFormatter.format(s, o, o1).getMessage());
    }

    @Override
    public void error(String s, Object... objects) {
        logger.error(MessageFormatter.arrayFormat(s, objects).getMessage());
    }

    @Override
    public void error(String s, Throwable throwable) {
        // This is the only Throwable overload that hands the throwable on. KLLogger then passes it
        // to logcat and appends its stack trace to the file line.
        logger.error(s, throwable);
    }
}
