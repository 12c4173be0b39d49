package com.ralnoro.commons.caching.tenancy;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;

/**
 * Hands the wrapped listener the caller's own key: a compound tenant key is unwrapped, any other
 * key passes through as it is.
 *
 * @param <K> the type of the cache keys
 * @param <V> the type of the cache values
 */
public class CompoundKeyRemovalListener<K, V> implements RemovalListener<K, V> {

    private final RemovalListener<K, V> removalListener;

    public CompoundKeyRemovalListener(RemovalListener<K, V> removalListener) {
        this.removalListener = removalListener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRemoval(final K key, final V value, final RemovalCause cause) {
        K callerKey = key;
        if (key instanceof CompoundKeyMultiTenantCache.CompoundKey) {
            // The cast trusts that a CompoundKey holds a K. The listener then sees the key exactly
            // as the caller put it.
            callerKey = ((CompoundKeyMultiTenantCache.CompoundKey<K>) key).getKey();
        }
        // The value and the cause pass through unchanged.
        removalListener.onRemoval(callerKey, value, cause);
    }
}
