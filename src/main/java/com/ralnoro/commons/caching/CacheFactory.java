package com.ralnoro.commons.caching;

/**
 * A factory for building {@link Cache} instances.
 *
 */
public interface CacheFactory {

    /**
     * Interface fields are implicitly public static final, so every implementation and caller
     * shares this default of 1000 entries.
     */
    public final int DEFAULT_CACHE_MAXSIZE = 1000;

    public final String DEFAULT_CACHE_NAME = "CACHE";

    /**
     * Creates a <code>Cache</code> instance.
     * Same as {@link CacheFactory#build(String)} with a default name.
     * 
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     */
    default <K, V> Cache<K, V> build() {
        // Routes through the two-argument build, so an implementation only has to supply that one
        // method to support every overload.
        return build(DEFAULT_CACHE_NAME, DEFAULT_CACHE_MAXSIZE);
    }
    
    /**
     * Creates a <code>Cache</code> instance.
     * Same as {@link CacheFactory#build(String, int)} with a default max size of {@code 1000}.
     * 
     * @param name the name to set for the cache.
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     */
    default <K, V> Cache<K, V> build(String name) {
        // Only the name varies; the size stays at the shared default so callers naming caches
        // still get a bounded cache.
        return build(name, DEFAULT_CACHE_MAXSIZE);
    }

    /**
     * Creates a <code>Cache</code> instance with a max size.
     * @param maxSize the number of entries to set as the max size of the cache.
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     */
    default <K, V> Cache<K, V> build(int maxSize) {
        // Uses the default name, so several caches built this way share the same name.
        return build(DEFAULT_CACHE_NAME, maxSize);
    }

    /**
     * Creates a <code>Cache</code> instance.
     * @param name the name to set for the cache.
     * @param maxSize the number of entries to set as the max size of the cache.
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     */
    <K, V> Cache<K, V> build(String name, int maxSize);

    /**
     * Creates a <code>Cache</code> instance using native properties.
     * @param name the name to set for the cache.
     * @param maxSize the number of entries to set as the max size of the cache.
     * @param nativeProperties native-format properties specific to the implementation.
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     * @throws UnsupportedPropertiesException if the implementation does not support native properties or the provided
     * native properties are not in the correct format.
     */
    default <K, V> Cache<K, V> buildWithNativeProperties(String name, int maxSize, Object nativeProperties) throws UnsupportedPropertiesException {
        // Default for implementations without native-property support; callers must catch this and
        // fall back to build if they want a cache regardless.
        throw new UnsupportedPropertiesException("The current implementation does not support native properties.");
    }

    /**
     * Creates a <code>Cache</code> instance using a default max size and a name. Same as
     * {@link CacheFactory#buildWithNativeProperties(String, int, Object)} with a default max size of {@code 1000}.
     * @param name the name to set for the cache.
     * @param nativeProperties native-format properties specific to the implementation.
     * @param <K> the type of key in the cache
     * @param <V> the type of value in the cache
     * @return the created cache
     * @throws UnsupportedPropertiesException if the implementation does not support native properties or the provided
     * native properties are not in the correct format.
     */
    default <K, V> Cache<K, V> buildWithNativeProperties(String name, Object nativeProperties) throws UnsupportedPropertiesException {
        // Delegates to the three-argument form, so an implementation overriding that one gets this
        // overload for free.
        return buildWithNativeProperties(name, DEFAULT_CACHE_MAXSIZE, nativeProperties);
    }
}
