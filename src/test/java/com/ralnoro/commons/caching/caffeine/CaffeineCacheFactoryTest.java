/*
 * Tests CaffeineCacheFactory on its own. The checks cover its defaults, its size bound, which
 * native property types it accepts or rejects, and whether configuration options reach the
 * Caffeine policy. Built caches are cast back to Caffeine through getNativeCache to read the real
 * policy and stats. The last test also wraps the factory in MultiTenantCacheFactory, to check that
 * a removal listener sees plain keys.
 */
package com.ralnoro.commons.caching.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.CacheFactory;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;
import com.ralnoro.commons.caching.tenancy.MultiTenantCacheFactory;
import com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties;
import com.ralnoro.commons.context.tenancy.TenantHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties.CacheType.COMPOUND_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaffeineCacheFactoryTest {

    private final CacheFactory factory = new CaffeineCacheFactory();

    @AfterEach
    void resetTenant() {
        // TenantHolder is a ThreadLocal, so a tenant left set here would leak into later tests run
        // on the same thread.
        TenantHolder.set(null);
    }

    /**
     * The cast holds for caches built straight from this factory, whose getNativeCache returns the
     * Caffeine cache.
     */
    private static com.github.benmanes.caffeine.cache.Cache<?, ?> nativeCache(Cache<?, ?> cache) {
        return (com.github.benmanes.caffeine.cache.Cache<?, ?>) cache.getNativeCache();
    }

    @Test
    void buildsBoundedPlainCaches() {
        // Each call builds a new cache; with no arguments the name is "CACHE" and the max size
        // 1000.
        assertEquals(List.of("CACHE", 1000), List.of(factory.build().getName(), factory.build().getMaxSize()));
        assertEquals(List.of("named", 1000), List.of(factory.build("named").getName(), factory.build("named").getMaxSize()));
        assertEquals(List.of("CACHE", 5), List.of(factory.build(5).getName(), factory.build(5).getMaxSize()));

        Cache<Integer, String> cache = factory.build("bounded", 10);
        cache.put(1, "one");
        assertEquals("one", cache.get(1));
        assertTrue(cache.containsKey(1));
        assertEquals("one", cache.remove(1));
        assertFalse(cache.containsKey(1));

        // 100 puts go into a cache bounded at 10. Caffeine may defer eviction, so cleanUp runs
        // pending maintenance before the size is checked.
        for (int i = 0; i < 100; i++) {
            cache.put(i, "v" + i);
        }
        cache.cleanUp();
        assertTrue(cache.size() <= 10, "size " + cache.size());
    }

    @Test
    void buildsWithEachSupportedNativePropertiesType() throws UnsupportedPropertiesException {
        // Four accepted forms, each with a bound of 5; the last wraps a CaffeineSpec in
        // MultiTenantCacheProperties, which this factory unwraps.
        Object[] properties = {
                CaffeineSpec.parse("maximumSize=5"),
                Caffeine.newBuilder().maximumSize(5),
                new CaffeineCacheConfiguration<>().maximumSize(5),
                new MultiTenantCacheProperties(COMPOUND_KEY, CaffeineSpec.parse("maximumSize=5"))
        };
        for (Object props : properties) {
            Cache<String, String> cache = factory.buildWithNativeProperties("native", 1000, props);
            // The native bound comes from the properties (5), while getMaxSize still reports the
            // 1000 passed in, so the two values are kept apart.
            assertEquals(5, nativeCache(cache).policy().eviction().get().getMaximum(), props.toString());
            assertEquals(1000, cache.getMaxSize());
        }
    }

    @Test
    void rejectsUnsupportedNativeProperties() {
        // A spec given as raw text is rejected; only a parsed CaffeineSpec is accepted.
        assertThrows(UnsupportedPropertiesException.class,
                () -> factory.buildWithNativeProperties("bad", 10, "maximumSize=5"));
        // Wrapping an Integer in MultiTenantCacheProperties still fails, so the inner properties
        // are type-checked after unwrapping.
        assertThrows(UnsupportedPropertiesException.class,
                () -> factory.buildWithNativeProperties("bad", 10, new MultiTenantCacheProperties(COMPOUND_KEY, 5)));
    }

    @Test
    void configurationOptionsReachTheCaffeineCache() throws UnsupportedPropertiesException {
        CaffeineCacheConfiguration<String, String> config = new CaffeineCacheConfiguration<String, String>()
                .maximumSize(7)
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .expireAfterAccess(3, TimeUnit.MINUTES)
                .refreshAfterWrite(4, TimeUnit.MINUTES)
                .recordStats();
        // This overload takes no max size; the Caffeine bound of 7 comes only from the
        // configuration.
        Cache<String, String> cache = factory.buildWithNativeProperties("configured", config);
        com.github.benmanes.caffeine.cache.Cache<?, ?> caffeine = nativeCache(cache);

        assertEquals(7, caffeine.policy().eviction().get().getMaximum());
        assertEquals(2, caffeine.policy().expireAfterWrite().get().getExpiresAfter(TimeUnit.MINUTES));
        assertEquals(3, caffeine.policy().expireAfterAccess().get().getExpiresAfter(TimeUnit.MINUTES));
        assertEquals(4, caffeine.policy().refreshAfterWrite().get().getRefreshesAfter(TimeUnit.MINUTES));

        // CaffeineCache.put writes through the map view, which records no stats, while get uses
        // getIfPresent. That leaves one hit for "k" and one miss for "missing".
        cache.put("k", "v");
        cache.get("k");
        cache.get("missing");
        assertEquals(1, caffeine.stats().hitCount());
        assertEquals(1, caffeine.stats().missCount());
    }

    @Test
    void removalListenerGetsTheCallersOwnKey() throws Exception {
        // Caffeine delivers removal notifications asynchronously, so events are collected in a
        // blocking queue and polled with a timeout.
        BlockingQueue<String> removed = new LinkedBlockingQueue<>();
        CaffeineCacheConfiguration<String, String> config = new CaffeineCacheConfiguration<String, String>()
                .removalListener((key, value, cause) -> removed.add(key + "=" + value + " " + cause));

        Cache<String, String> plain = factory.buildWithNativeProperties("plain", config);
        plain.put("plain-key", "v1");
        plain.remove("plain-key");
        // For a plain cache the key reaches the listener unchanged, with cause EXPLICIT from
        // remove.
        assertEquals("plain-key=v1 " + RemovalCause.EXPLICIT, removed.poll(10, TimeUnit.SECONDS));

        TenantHolder.set("tenant-a");
        // The same configuration is reused through the multi-tenant factory, which keys entries by
        // tenant. The listener must still get "shared-key", not the tenant-qualified key.
        Cache<String, String> shared = new MultiTenantCacheFactory(factory).buildWithNativeProperties("shared", config);
        shared.put("shared-key", "v2");
        shared.remove("shared-key");
        assertEquals("shared-key=v2 " + RemovalCause.EXPLICIT, removed.poll(10, TimeUnit.SECONDS));
        // A non-blocking poll checks that no extra notification has already been queued.
        assertNull(removed.poll());
    }
}
