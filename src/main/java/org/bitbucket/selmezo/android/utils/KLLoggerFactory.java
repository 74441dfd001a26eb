/*
 * SLF4J logger factory that returns a new KLLogger-backed adapter for each requested name.
 */
package org.bitbucket.selmezo.android.utils;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class KLLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLogger(String s) {
        return new KLLoggerSlf4JAdapter(s);
    }
}
