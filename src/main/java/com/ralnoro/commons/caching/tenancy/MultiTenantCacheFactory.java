/*
 * Delegates building to another CacheFactory and wraps the result for multi-tenant use. Only
 * buildWithNativeProperties with a CACHE_PER_TENANT type skips the shared delegate cache; in that
 * case CachePerTenantMultiTenantCache calls the delegate once per tenant instead.
 */
package com.ralnoro.commons.caching.tenancy;

import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.CacheFactory;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;

/**
 * A factory for multi-tenant caches: compound-key caches over a single shared cache, or one cache per tenant
 * when requested through {@link MultiTenantCacheProperties}.
 *
 */
public class MultiTenantCacheFactory implements CacheFactory {

	private CacheFactory cacheFactory;

	public MultiTenantCacheFactory(CacheFactory cacheFactory) {
		this.cacheFactory = cacheFactory;
	}

	@Override
	public <K, V> Cache<K, V> build(String name, int maxSize) {
		Cache cache = this.cacheFactory.build(name, maxSize);
		return new CompoundKeyMultiTenantCache(cache);
	}

	@Override
	public <K, V> Cache<K, V> buildWithNativeProperties(String name, int maxSize, Object nativeProperties) throws UnsupportedPropertiesException {
		Object props = nativeProperties;
		if (nativeProperties instanceof MultiTenantCacheProperties) {
			MultiTenantCacheProperties mtProps = (MultiTenantCacheProperties) nativeProperties;
			props = mtProps.getNativeProperties();
			// For this type no cache is built now; the unwrapped native properties go to
			// CachePerTenantMultiTenantCache, which builds caches through the delegate as tenants
			// are onboarded.
			if (mtProps.getCacheType().equals(MultiTenantCacheProperties.CacheType.CACHE_PER_TENANT)) {
				return new CachePerTenantMultiTenantCache<K, V>(cacheFactory, name, maxSize, props);
			}
		}

		// Plain properties, or the unwrapped content of multi-tenant properties, go to the
		// delegate, and its exceptions pass through unchanged.
		Cache cache = this.cacheFactory.buildWithNativeProperties(name, maxSize, props);

		return new CompoundKeyMultiTenantCache(cache);
	}

}
