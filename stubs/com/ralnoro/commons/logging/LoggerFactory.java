/*
 * Stand-in for the maker's logging module, which no registry serves: hands on to slf4j-api.
 */
package com.ralnoro.commons.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
