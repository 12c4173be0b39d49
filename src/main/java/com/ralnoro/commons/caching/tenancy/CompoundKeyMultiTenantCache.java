package com.ralnoro.commons.caching.tenancy;

import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.context.tenancy.TenantHolder;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A multi-tenant cache backed by a single cache shared by all tenants.
 * <br>
 * On creation, a base Cache is handed to the constructor. Upon key-value operations (get, put, remove, etc) the
 * implementation uses a compound key which is a tuple of the current tenant and the key provided. Note that
 * operations scanning the tenant's entries (clear, keySet, entrySet, etc) check the tenant of every entry in the
 * base cache and get slower as the cache grows.
 *
 * @param <K> the type of the cache keys
 * @param <V> the type of the cache values
 */
public class CompoundKeyMultiTenantCache<K, V> implements MultiTenantCache<K, V> {
	
	/**
	 * Keys carry the tenant taken from the thread's context when they are created, so this single
	 * cache is partitioned by tenant.
	 */
	private Cache<CompoundKey<K>, V> cache;

    public CompoundKeyMultiTenantCache(Cache<CompoundKey<K>, V> cache) {

        this.cache = cache;
    }

	@Override
	public void clear() {
        // Scans the whole shared cache and removes only the current tenant's keys; the cost grows
        // with the entries of all tenants.
        cache.keySet().stream()
                .filter(compoundKey -> Objects.equals(compoundKey.getTenant(), getCurrentTenant()))
                .forEach((compoundKey) -> {
                    cache.remove(compoundKey);
                });
	}

	@Override
	public boolean containsKey(final Object key) {
		// The tenant comes from the calling thread, so the same key under another tenant is never
		// found.
		return cache.containsKey(new CompoundKey<>(key));
	}

	@Override
	public boolean containsValue(final Object value) {
        return cache.entrySet().stream()
                .anyMatch((entry) -> Objects.equals(entry.getKey().getTenant(), getCurrentTenant()) && entry.getValue().equals(value));
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<CompoundKey<K>, V>> tenantEntries = cache.entrySet().stream()
                .filter(entry -> Objects.equals(entry.getKey().getTenant(), getCurrentTenant()))
                .collect(Collectors.toSet());
        Set<Map.Entry<K, V>> ret = new HashSet<>();
        for(Map.Entry<CompoundKey<K>, V> tenantEntry : tenantEntries) {
            // Returns detached entries with the tenant stripped; changing them does not write back
            // to the cache.
            ret.add(new AbstractMap.SimpleEntry<>(tenantEntry.getKey().getKey(), tenantEntry.getValue()));
        }
        return ret;
	}

	@Override
	public V get(final Object key) {
		return cache.get(new CompoundKey<>(key));
	}

	@Override
	public boolean isEmpty() {
		// Builds the full key set to answer, so the cost grows with the whole shared cache.
		return keySet().size() == 0;
	}

	@Override
	public Set<K> keySet() {
		return cache.keySet().stream()
                .filter(compoundKey -> Objects.equals(compoundKey.getTenant(), getCurrentTenant()))
                .map(compoundKey -> compoundKey.getKey())
                .collect(Collectors.toSet());
	}

	@Override
	public V put(final K key, final V value) {
		return cache.put(new CompoundKey<>(key), value);
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> map) {
		map.entrySet().forEach(entry -> put(entry.getKey(), entry.getValue()));
	}

	@Override
	public V remove(final Object key) {
		return cache.remove(new CompoundKey<>(key));
	}

	@Override
	public int size() {
		// Runs pending maintenance first so entries already evicted are not counted.
		this.cleanUp();
		return keySet().size();
	}

	@Override
	public Collection<V> values() {
		return entrySet().stream()
                .map((entry) -> entry.getValue())
                .collect(Collectors.toList());
	}

	@Override
	public Object getNativeCache() {
		// Returns null so callers cannot reach the shared cache and see other tenants' entries.
		return null;
	}

	@Override
	public void cleanUp() {
		cache.cleanUp();
	}

	@Override
	public String getName() {
		return cache.getName();
	}

	@Override
	public int getMaxSize() {
		// The limit is shared by all tenants together, not enforced per tenant.
		return cache.getMaxSize();
	}

	@Override
	public void onboardTenant(String tenant) {
		//Since the cache is shared among all tenants, no special handling necessary
	}

	@Override
	public void offboardTenant(String tenant) {
		//Since the cache is shared among all tenants, remove all objects for the offboarded tenant
		cache.keySet().removeIf(compoundKey -> Objects.equals(compoundKey.getTenant(), tenant));
	}

    static class CompoundKey<K> {
        private String tenant;
        private K key;

        public CompoundKey(K key) {
            // Takes the tenant when the key is made, so a key built under one tenant never matches
            // the same key under another.
            this.tenant = getCurrentTenant();
            this.key = key;
        }

        String getTenant() {
            return tenant;
        }

        K getKey() {
            return key;
        }

        @Override
        public int hashCode() {
            int prime = 31;

            int result = 1;
            // Null tenant or key hashes as 0, so a key made without a tenant context still works.
            result = prime * result + ((tenant == null) ? 0 : tenant.hashCode());
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            CompoundKey<?> rhs = (CompoundKey<?>) obj;
            return Objects.equals(tenant, rhs.tenant) && Objects.equals(key, rhs.key);
        }
    }

    static String getCurrentTenant() {
        // A provider context uses the provider's identity as the tenant, so its entries stay
        // separate from those of ordinary tenants.
        if(TenantHolder.isProvider()) {
            return TenantHolder.getProvider();
        } else {
            return TenantHolder.get();
        }
    }
}
