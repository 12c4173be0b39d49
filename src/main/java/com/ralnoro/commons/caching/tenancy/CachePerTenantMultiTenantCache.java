/*
 * Gives each tenant its own cache and routes every cache operation to the cache of the tenant that
 * TenantUtil reports as current, onboarding that tenant first if it has no cache yet. Onboarding
 * and offboarding, both under cacheLock, divide maxSize evenly among the tenants. Each time, they
 * replace every tenant's cache with a new one of that size and clear the old ones, so all cached
 * entries are dropped whenever the tenant set changes. The caches come from the supplied factory,
 * using nativeProperties when given.
 */
package com.ralnoro.commons.caching.tenancy;

import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.CacheFactory;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;
import com.ralnoro.commons.caching.tenancy.util.TenantUtil;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CachePerTenantMultiTenantCache<K, V> implements MultiTenantCache<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachePerTenantMultiTenantCache.class);

    /**
     * Writes happen under cacheLock; the map is synchronized, so the unlocked reads in onboardTenant
     * and getTenantCache see a consistent map.
     */
    private Map<String, Cache<K, V>> tenantCaches;

    private final CacheFactory cacheFactory;

    private final Object nativeProperties;

    /**
     * Serializes onboarding, offboarding and the rebuilds they trigger, so two changes to the
     * tenant set can't compute sizes from the same tenant count.
     */
    private final Object cacheLock = new Object();

    private final String name;
    private final int maxSize;

    public CachePerTenantMultiTenantCache(CacheFactory cacheFactory, String name, int maxSize) {
        this(cacheFactory, name, maxSize, null);
    }

    public CachePerTenantMultiTenantCache(CacheFactory cacheFactory, String name, int maxSize, Object nativeProperties) {
        this.cacheFactory = cacheFactory;
        this.tenantCaches = Collections.synchronizedMap(new HashMap<>());
        this.name = name;
        this.maxSize = maxSize;
        this.nativeProperties = nativeProperties;
    }

    @Override
    public V put(final K key, final V value) {
        return getTenantCache().put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        getTenantCache().putAll(m);
    }

    @Override
    public int size() {
        return getTenantCache().size();
    }

    @Override
    public void cleanUp() {
        getTenantCache().cleanUp();
    }

    @Override
    public Object getNativeCache() {
        return getTenantCache().getNativeCache();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxSize() {
        // Reports each tenant's share using integer division: maxSize 1000 with 3 tenants gives
        // 333. With no tenants, it reports the whole maxSize.
        return tenantCaches.size() == 0 ? maxSize : maxSize / tenantCaches.size();
    }

    @Override
    public void clear() {
        getTenantCache().clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return getTenantCache().containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return getTenantCache().containsValue(value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return getTenantCache().entrySet();
    }

    @Override
    public V get(final Object key) {
        return getTenantCache().get(key);
    }

    @Override
    public boolean isEmpty() {
        return getTenantCache().isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return getTenantCache().keySet();
    }

    @Override
    public V remove(final Object key) {
        return getTenantCache().remove(key);
    }

    @Override
    public Collection<V> values() {
        return getTenantCache().values();
    }

    @Override
    public void onboardTenant(final String tenant) throws UnsupportedPropertiesException {
        // The unlocked lookup lets an already onboarded tenant skip the lock; the second lookup
        // inside the lock stops two threads from onboarding the same tenant twice.
        Cache<K, V> cache = tenantCaches.get(tenant);
        if (cache == null) {
            synchronized (cacheLock) {
                cache = tenantCaches.get(tenant);
                if (cache == null) {
                    int numTenants = tenantCaches.size() + 1;
                    // Example: maxSize 1000 with 3 tenants already onboarded gives 1000 / 4 = 250,
                    // and all four caches are rebuilt at 250. A maxSize below the tenant count
                    // gives size 0.
                    int sizePerTenant = maxSize / numTenants;

                    Set<String> tenantIds = new HashSet<>();
                    tenantIds.addAll(tenantCaches.keySet());
                    tenantIds.add(tenant);

                    rebuildTenantCaches(sizePerTenant, tenantIds);
                }
            }
        }
    }

    @Override
    public void offboardTenant(final String tenant) throws UnsupportedPropertiesException {
        synchronized (cacheLock) {
            Cache<K, V> tenantCache = tenantCaches.remove(tenant);
            if (tenantCache != null) {
                tenantCache.clear();
            }

            // The remaining caches are rebuilt even when the tenant was never onboarded; going
            // from 4 tenants to 3 with maxSize 1000 gives 333 each.
            int sizePerTenant = (tenantCaches.size() == 0 ? maxSize : (maxSize / tenantCaches.size()));

            rebuildTenantCaches(sizePerTenant, tenantCaches.keySet());
        }
    }

    @Override
    public void destroy() {
        // Replaces the interface default: it logs a warning rather than an error and, on failure,
        // clears the current tenant's cache. That clearing goes through getTenantCache, which
        // onboards the tenant again if it has no cache.
        String tenant = TenantUtil.getCurrentTenant();
        try {
            offboardTenant(tenant);
        } catch (UnsupportedPropertiesException e) {
            LOGGER.warn("Failed to offboard tenant {}'s cache: {}", tenant, e.getMessage());
            getTenantCache().clear();
        }
    }

    private Cache<K, V> getTenantCache() {
        String tenant = TenantUtil.getCurrentTenant();

        try {
            onboardTenant(tenant);
        } catch (UnsupportedPropertiesException e) {
            try {
                //Retry once before giving up.
                onboardTenant(tenant);
            } catch (UnsupportedPropertiesException e1) {
                // The second failure is rethrown unchecked, as the cache methods calling this
                // declare no checked exception.
                throw new RuntimeException(e1);
            }
        }

        return tenantCaches.get(tenant);
    }

    private void rebuildTenantCaches(int sizePerTenant, Set<String> tenantIds) throws UnsupportedPropertiesException {
        for (String tenantId : tenantIds) {
            Cache<K, V> cache;
            if (nativeProperties != null) {
                // The factory is called once per tenant, so with native properties every tenant's
                // cache gets the same settings at the new size.
                cache = cacheFactory.buildWithNativeProperties(name, sizePerTenant, nativeProperties);
            } else {
                cache = cacheFactory.build(name, sizePerTenant);
            }

            Cache<K, V> existingCache = tenantCaches.get(tenantId);

            // The new cache is stored before the old one is cleared. If the factory throws
            // partway, tenants already visited keep their new caches and the rest keep their old
            // ones.
            tenantCaches.put(tenantId, cache);

            if (existingCache != null) {
                existingCache.clear();
            }
        }
    }

}
