/*
 * Stand-in for the maker's logging module, which no registry serves: hands on to slf4j-api,
 * which fills the {} placeholders.
 */
package com.ralnoro.commons.logging;

public class Logger {

    private final org.slf4j.Logger logger;

    Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }
}
