package com.ralnoro.commons.caching.caffeine;

import com.ralnoro.commons.caching.Cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Cache} over a Caffeine cache. The Map methods work on Caffeine's live map view, so
 * every write goes through the cache's size bound, expiry and removal listener.
 *
 * @param <K> the type of the cache keys
 * @param <V> the type of the cache values
 */
public class CaffeineCache<K, V> implements Cache<K, V> {

    private final String name;
    private final int maxSize;
    /**
     * Every Map method below goes through this instance, so there is no second copy of the entries
     * to keep in step.
     */
    private final com.github.benmanes.caffeine.cache.Cache<K, V> cache;

    public CaffeineCache(String name, int maxSize, com.github.benmanes.caffeine.cache.Cache<K, V> cache) {
        this.name = name;
        this.maxSize = maxSize;
        this.cache = cache;
    }

    @Override
    public int size() {
        // Eviction can wait as pending maintenance, so for a while this may exceed the size bound
        // until cleanUp runs.
        return cache.asMap().size();
    }

    @Override
    public boolean isEmpty() {
        return cache.asMap().isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return cache.asMap().containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return cache.asMap().containsValue(value);
    }

    /**
     * Reads through the cache itself rather than its map view, so that recorded stats count it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public V get(final Object key) {
        // The cast is unchecked under erasure, so a key of another type simply misses. A null key
        // throws, because Caffeine accepts no null keys.
        return cache.getIfPresent((K) key);
    }

    @Override
    public V put(final K key, final V value) {
        // Writes through the map view count in neither hits nor misses. Only get is recorded in
        // stats.
        return cache.asMap().put(key, value);
    }

    @Override
    public V remove(final Object key) {
        // An entry removed here reaches the removal listener with cause EXPLICIT.
        return cache.asMap().remove(key);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> map) {
        cache.asMap().putAll(map);
    }

    @Override
    public void clear() {
        cache.asMap().clear();
    }

    @Override
    public Set<K> keySet() {
        // These are live views: cache changes show through them, and removing through them removes
        // from the cache.
        return cache.asMap().keySet();
    }

    @Override
    public Collection<V> values() {
        return cache.asMap().values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return cache.asMap().entrySet();
    }

    @Override
    public Object getNativeCache() {
        // Callers cast this to Caffeine's Cache to reach its policy and stats.
        return cache;
    }

    @Override
    public void cleanUp() {
        cache.cleanUp();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }
}
