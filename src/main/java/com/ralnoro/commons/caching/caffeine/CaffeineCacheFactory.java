/*
 * Builds Caffeine caches and wraps each in a CaffeineCache with the given name and size. build
 * applies a plain size bound. buildWithNativeProperties takes its settings from a CaffeineSpec, a
 * Caffeine builder or a CaffeineCacheConfiguration, after first unwrapping multi-tenant
 * properties.
 */
package com.ralnoro.commons.caching.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.CacheFactory;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;
import com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties;

public class CaffeineCacheFactory implements CacheFactory {

    @Override
    public <K, V> Cache<K, V> build(String name, int maxSize) {
        // maxSize becomes Caffeine's entry bound; Caffeine throws IllegalArgumentException for a
        // negative value.
        com.github.benmanes.caffeine.cache.Cache<K, V> cache = Caffeine.newBuilder()
                .maximumSize(maxSize)
                .build();
        return new CaffeineCache<>(name, maxSize, cache);
    }

    @Override
    public <K, V> Cache<K, V> buildWithNativeProperties(String name, int maxSize, Object nativeProperties) throws UnsupportedPropertiesException {
        // Multi-tenant properties carry the real settings inside, so they are unwrapped first and
        // the type checks below apply to their content.
        Object props = nativeProperties;
        if (nativeProperties instanceof MultiTenantCacheProperties) {
            props = ((MultiTenantCacheProperties) nativeProperties).getNativeProperties();
        }
        // In these three branches the cache's bounds come only from props; maxSize is passed to
        // the wrapper but is not applied to the Caffeine cache.
        if (props instanceof CaffeineSpec) {
            CaffeineSpec spec = (CaffeineSpec) props;
            com.github.benmanes.caffeine.cache.Cache<K, V> cache = Caffeine.from(spec).build();
            return new CaffeineCache<>(name, maxSize, cache);
        } else if (props instanceof Caffeine) {
            // Each build on the same builder gives a separate cache, so one builder can serve
            // several calls.
            Caffeine<K, V> caffeine = (Caffeine<K, V>) props;
            com.github.benmanes.caffeine.cache.Cache<K, V> cache = caffeine.build();
            return new CaffeineCache<>(name, maxSize, cache);
        } else if (props instanceof CaffeineCacheConfiguration) {
            CaffeineCacheConfiguration config = (CaffeineCacheConfiguration) props;
            com.github.benmanes.caffeine.cache.Cache<K, V> cache = config.buildCache();
            return new CaffeineCache<>(name, maxSize, cache);
        } else {
            throw new UnsupportedPropertiesException("The given properties object is not supported by this implementation. "
                    + "Expected com.github.benmanes.caffeine.cache.CaffeineSpec, or com.github.benmanes.caffeine.cache.Caffeine, "
                    + "or com.ralnoro.commons.caching.caffeine.CaffeineCacheConfiguration "
                    + "but was " + props.getClass());
        }
    }

}
