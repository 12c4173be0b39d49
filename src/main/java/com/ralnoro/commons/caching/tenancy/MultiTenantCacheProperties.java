package com.ralnoro.commons.caching.tenancy;

/**
 * Chooses the layout of a multi-tenant cache and wraps the native properties its caches are
 * built with.
 */
public class MultiTenantCacheProperties {

    /**
     * CACHE_PER_TENANT holds one cache per tenant; COMPOUND_KEY shares one cache through
     * tenant-qualified keys.
     */
    public enum CacheType {
        CACHE_PER_TENANT,
        COMPOUND_KEY
    }

    /**
     * Picks between the two layouts. The rest of the build follows from this choice.
     */
    private final CacheType cacheType;

    /**
     * This is handed on to the underlying factory. It may be null. The per-tenant layout checks it
     * only when a tenant's cache is built, not here.
     */
    private final Object nativeProperties;

    public MultiTenantCacheProperties(CacheType cacheType, Object nativeProperties) {
        this.cacheType = cacheType;
        this.nativeProperties = nativeProperties;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public Object getNativeProperties() {
        return nativeProperties;
    }
}
