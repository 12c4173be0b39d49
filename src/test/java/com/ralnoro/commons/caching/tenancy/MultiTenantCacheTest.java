/*
 * Tests MultiTenantCacheFactory over Caffeine in both layouts. In the shared layout, the current
 * tenant (or the provider when one is set) selects which entries each Map call can see. The
 * per-tenant layout onboards a tenant on first use and divides the 1000 max size evenly among the
 * tenants. The remaining tests cover bootstrap, destroy and offboardTenant, and what happens when
 * native properties are unsupported.
 */
package com.ralnoro.commons.caching.tenancy;

import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.CacheFactory;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;
import com.ralnoro.commons.caching.caffeine.CaffeineCacheFactory;
import com.ralnoro.commons.context.tenancy.TenantHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties.CacheType.CACHE_PER_TENANT;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MultiTenantCacheTest {

    private final CacheFactory factory = new MultiTenantCacheFactory(new CaffeineCacheFactory());

    @AfterEach
    void resetTenant() {
        // Both are cleared because a set provider takes precedence over the tenant in TenantUtil.
        TenantHolder.set(null);
        TenantHolder.setProvider(null);
    }

    /**
     * The cast relies on the multi-tenant factory returning a MultiTenantCache for this layout.
     */
    private MultiTenantCache<String, String> perTenantCache(Object nativeProperties) throws UnsupportedPropertiesException {
        return (MultiTenantCache<String, String>) factory.<String, String>buildWithNativeProperties("per-tenant", 1000,
                new MultiTenantCacheProperties(CACHE_PER_TENANT, nativeProperties));
    }

    /**
     * For a per-tenant cache this is the current tenant's own Caffeine cache.
     */
    private static com.github.benmanes.caffeine.cache.Cache<?, ?> caffeine(Cache<?, ?> cache) {
        return (com.github.benmanes.caffeine.cache.Cache<?, ?>) cache.getNativeCache();
    }

    @Test
    void sharedCacheKeepsEachTenantsEntriesApart() throws UnsupportedPropertiesException {
        MultiTenantCache<String, String> cache = (MultiTenantCache<String, String>) factory.<String, String>build("shared");
        // With no tenant set, the entry is still stored under its own key space; it survives until
        // the end of the test.
        cache.put("k", "no-tenant");
        TenantHolder.set("a");
        cache.putAll(Map.of("k", "a-value", "other", "a-value"));
        TenantHolder.set("b");
        // Tenant b sees nothing, although "a" and the no-tenant space already hold entries.
        assertTrue(cache.isEmpty());
        cache.put("k", "b-value");
        TenantHolder.setProvider("provider");
        cache.put("k", "provider-value");
        // Under a provider, only the provider's own entry is visible, not b's "k".
        assertEquals(Set.of("k"), cache.keySet());
        TenantHolder.setProvider(null);

        assertEquals("b-value", cache.get("k"));
        assertEquals(Set.of(new SimpleEntry<>("k", "b-value")), cache.entrySet());
        assertEquals(List.of("b-value"), List.copyOf(cache.values()));
        assertEquals(1, cache.size());
        assertFalse(cache.containsValue("a-value"));
        // The shared Caffeine cache holds every tenant's entries, so it is not exposed and null is
        // returned.
        assertNull(cache.getNativeCache());

        TenantHolder.set("a");
        assertEquals("a-value", cache.get("k"));
        assertEquals(Set.of("k", "other"), cache.keySet());
        assertEquals(List.of("a-value", "a-value"), List.copyOf(cache.values()));
        assertTrue(cache.containsValue("a-value"));
        // clear empties only tenant a's entries.
        cache.clear();
        assertTrue(cache.isEmpty());

        TenantHolder.set("b");
        // destroy removes the current tenant b's entries, while the provider's "provider-value"
        // remains readable.
        cache.destroy();
        assertFalse(cache.containsKey("k"));
        TenantHolder.setProvider("provider");
        assertEquals("provider-value", cache.get("k"));

        TenantHolder.setProvider(null);
        TenantHolder.set(null);
        // Offboarding by name works with no tenant set and removes only "provider" entries,
        // leaving the no-tenant value.
        cache.offboardTenant("provider");
        assertEquals(List.of("no-tenant"), List.copyOf(cache.values()), "only the named tenant is offboarded");
        TenantHolder.setProvider("provider");
        assertTrue(cache.isEmpty());
    }

    @Test
    void cachePerTenantOnboardsOnFirstUseAndSplitsTheMaxSize() throws UnsupportedPropertiesException {
        MultiTenantCache<String, String> cache = perTenantCache(null);
        for (String tenant : List.of("a", "b", "c")) {
            TenantHolder.set(tenant);
            // A get alone onboards the tenant, so after a, b and c the share is 1000 / 3 = 333,
            // and c's Caffeine bound matches it.
            assertNull(cache.get("k"));
        }
        assertEquals(333, cache.getMaxSize());
        assertEquals(333, caffeine(cache).policy().eviction().get().getMaximum());

        for (String tenant : List.of("a", "b", "c")) {
            TenantHolder.set(tenant);
            cache.put("k", tenant + "-value");
        }
        // The loop ended with tenant c, so this captures c's cache before it is offboarded.
        com.github.benmanes.caffeine.cache.Cache<?, ?> offboardedCache = caffeine(cache);
        TenantHolder.set("b");
        assertEquals("b-value", cache.get("k"));

        cache.offboardTenant("c");
        assertEquals(0, offboardedCache.estimatedSize());
        // Two tenants remain, so each now gets 1000 / 2 = 500.
        assertEquals(500, cache.getMaxSize());
        // b's value is gone because the remaining caches are rebuilt with the new bound, losing
        // their entries.
        assertNull(cache.get("k"), "offboarding rebuilds the remaining tenants' caches");
    }

    @Test
    void bootstrapAndDestroyOnboardAndOffboardTheCurrentTenant() throws UnsupportedPropertiesException {
        MultiTenantCache<String, String> cache = perTenantCache(null);
        TenantHolder.set("a");
        cache.bootstrap();
        TenantHolder.set("b");
        cache.bootstrap();
        assertEquals(500, cache.getMaxSize());
        TenantHolder.setProvider("provider");
        cache.bootstrap();
        // A provider context is counted as a third tenant: 1000 / 3 = 333.
        assertEquals(333, cache.getMaxSize(), "a provider context is onboarded apart from the tenants");
        TenantHolder.setProvider(null);

        // With the provider cleared, destroy offboards tenant b, leaving a and the provider at 500
        // each.
        cache.destroy();
        assertEquals(500, cache.getMaxSize());
    }

    @Test
    void cachePerTenantWithUnsupportedPropertiesFailsOnUseButNotOnBootstrap() throws UnsupportedPropertiesException {
        // Building succeeds with unsupported properties; they fail only when a tenant's cache is
        // first needed.
        MultiTenantCache<String, String> cache = perTenantCache("unsupported");
        TenantHolder.set("a");
        assertThrows(RuntimeException.class, () -> cache.put("k", "v"));
        assertThrows(RuntimeException.class, () -> cache.get("k"));
        // bootstrap must not throw, even though put and get do for the same tenant.
        assertDoesNotThrow(cache::bootstrap);
    }
}
