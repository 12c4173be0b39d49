/*
 * Collects Caffeine builder options through chained setters and turns them into a Caffeine cache
 * in buildCache. Each setter only records a value on this object; nothing reaches Caffeine until
 * buildCache creates a new builder and applies just the options that were set.
 * CaffeineCacheFactory accepts an instance of this class as native properties and wraps the cache
 * it builds.
 */
package com.ralnoro.commons.caching.caffeine;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.ralnoro.commons.caching.tenancy.CompoundKeyRemovalListener;

import java.util.concurrent.TimeUnit;

/**
 * A configuration object for a Caffeine cache.
 *
 * @param <K> the type of the cache keys
 * @param <V> the type of the cache values
 */
public class CaffeineCacheConfiguration<K, V> {

    /**
     * A negative value marks a size option as unset, so buildCache skips it; zero counts as set,
     * so maximumSize(0) is passed to Caffeine as is.
     */
    private int initialCapacity = -1;
    private long maximumSize = -1;
    private long maximumWeight = -1;

    /**
     * Null means the timing option was never set; calling a setter again replaces the earlier
     * value for that option.
     */
    private Duration expireAfterWrite = null;
    private Duration expireAfterAccess = null;
    private Duration refreshAfterWrite = null;

    /**
     * These flags can only be turned on; no setter clears them once set.
     */
    private boolean weakKeys = false;
    private boolean weakValues = false;
    private boolean softValues = false;

    private boolean recordStats = false;

    private RemovalListener<K, V> removalListener = null;

    /**
     * Options are applied in a fixed order, each at most once, because Caffeine's builder rejects
     * the same option being set twice. Caffeine also rejects some combinations, such as both
     * weakValues and softValues, by throwing an IllegalStateException during this method.
     */
    public Cache<K, V> buildCache() {
        Caffeine caffeine = Caffeine.newBuilder();

        if (initialCapacity >= 0) caffeine = caffeine.initialCapacity(initialCapacity);
        if (maximumSize >= 0) caffeine = caffeine.maximumSize(maximumSize);
        if (maximumWeight >= 0) caffeine = caffeine.maximumWeight(maximumWeight);

        if (expireAfterWrite != null) caffeine = caffeine.expireAfterWrite(expireAfterWrite.getValue(), expireAfterWrite.getTimeUnit());
        if (expireAfterAccess != null) caffeine = caffeine.expireAfterAccess(expireAfterAccess.getValue(), expireAfterAccess.getTimeUnit());
        if (refreshAfterWrite != null) caffeine = caffeine.refreshAfterWrite(refreshAfterWrite.getValue(), refreshAfterWrite.getTimeUnit());

        if (weakKeys) caffeine = caffeine.weakKeys();
        if (weakValues) caffeine = caffeine.weakValues();
        if (softValues) caffeine = caffeine.softValues();

        if (recordStats) caffeine = caffeine.recordStats();
        if (removalListener != null) caffeine = caffeine.removalListener(removalListener);

        // A single configuration may be built more than once; each call creates a fresh builder
        // and so a fresh, independent cache. Caffeine refreshes only a loading cache; with no loader
        // here, a due refresh loads null, which drops the entry so that the caller loads it again.
        return refreshAfterWrite != null ? caffeine.build(key -> null) : caffeine.build();
    }

    public CaffeineCacheConfiguration<K, V> initialCapacity(final int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> maximumSize(final long maximumSize) {
        this.maximumSize = maximumSize;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> maximumWeight(final long maximumWeight) {
        this.maximumWeight = maximumWeight;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> expireAfterWrite(final long value, final TimeUnit timeUnit) {
        this.expireAfterWrite = new Duration(value, timeUnit);
        return this;
    }

    public CaffeineCacheConfiguration<K, V> expireAfterAccess(final long value, final TimeUnit timeUnit) {
        this.expireAfterAccess = new Duration(value, timeUnit);
        return this;
    }

    public CaffeineCacheConfiguration<K, V> refreshAfterWrite(final long value, final TimeUnit timeUnit) {
        this.refreshAfterWrite = new Duration(value, timeUnit);
        return this;
    }

    public CaffeineCacheConfiguration<K, V> weakKeys() {
        this.weakKeys = true;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> weakValues() {
        this.weakValues = true;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> softValues() {
        this.softValues = true;
        return this;
    }

    public CaffeineCacheConfiguration<K, V> recordStats() {
        this.recordStats = true;
        return this;
    }

    /**
     * The listener is wrapped in CompoundKeyRemovalListener before it is stored; a null argument
     * leaves any earlier listener in place rather than removing it.
     */
    public CaffeineCacheConfiguration<K, V> removalListener(final RemovalListener<K, V> removalListener) {
        if (removalListener != null) {
            this.removalListener = new CompoundKeyRemovalListener<>(removalListener);
        }
        return this;
    }

    /**
     * Pairs an amount with its unit so buildCache can hand both to Caffeine's (long, TimeUnit)
     * timing methods; it has no setters, so a stored Duration keeps its values.
     */
    static class Duration {

        private long value;

        private TimeUnit timeUnit;

        Duration(final long value, final TimeUnit timeUnit) {
            this.value = value;
            this.timeUnit = timeUnit;
        }

        public long getValue() {
            return value;
        }

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }
    }
}
