package com.ralnoro.commons.caching;

/**
 * Thrown when a cache implementation cannot apply the native properties it was given.
 */
public class UnsupportedPropertiesException extends Exception {

    /**
     * This is a checked exception, so every caller of a build with native properties must catch or
     * declare it.
     */
    public UnsupportedPropertiesException(String message) {
        super(message);
    }
}
