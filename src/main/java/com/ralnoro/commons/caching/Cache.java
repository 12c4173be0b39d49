package com.ralnoro.commons.caching;

import java.util.Map;

/**
 * A cache seen as a {@link Map}, with the name and max size it was built with.
 *
 * @param <K> the type of the cache keys
 * @param <V> the type of the cache values
 */
public interface Cache<K, V> extends Map<K, V> {

    /**
     * @return the cache of the underlying implementation, or null where it must not be reached
     */
    Object getNativeCache();

    /**
     * Runs any maintenance the implementation has pending, such as evictions.
     */
    void cleanUp();

    /**
     * The name given at build time.
     */
    String getName();

    /**
     * The max size given at build time. The native cache's own bound can differ from it when
     * native properties set one.
     */
    int getMaxSize();
}
