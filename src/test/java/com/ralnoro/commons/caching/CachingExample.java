/*
 * Demonstrates the multi-tenant caching library from a caller's side, setting the current tenant
 * through TenantHolder before each call. A shared cache from build keeps one value per tenant
 * under the same key, and a CACHE_PER_TENANT cache reports a max size that shrinks as tenants are
 * onboarded.
 */
package com.ralnoro.commons.caching;

import com.ralnoro.commons.caching.caffeine.CaffeineCacheFactory;
import com.ralnoro.commons.caching.tenancy.MultiTenantCache;
import com.ralnoro.commons.caching.tenancy.MultiTenantCacheFactory;
import com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties;
import com.ralnoro.commons.context.tenancy.TenantHolder;

import static com.ralnoro.commons.caching.tenancy.MultiTenantCacheProperties.CacheType.CACHE_PER_TENANT;

/**
 * Runs the library as a caller would: {@code mvn -q test-compile exec:java}.
 */
public class CachingExample {

    public static void main(String[] args) throws UnsupportedPropertiesException {
        CacheFactory factory = new MultiTenantCacheFactory(new CaffeineCacheFactory());

        Cache<String, String> shared = factory.build("greetings");
        for (String tenant : new String[] {"acme", "globex"}) {
            // The tenant is thread-local state read on each call, so both tenants write "greeting"
            // without overwriting each other.
            TenantHolder.set(tenant);
            shared.put("greeting", "hello from " + tenant);
        }
        for (String tenant : new String[] {"acme", "globex"}) {
            TenantHolder.set(tenant);
            System.out.println(tenant + " reads: " + shared.get("greeting"));
        }

        Cache<String, String> perTenant = factory.buildWithNativeProperties("orders", 1000,
                new MultiTenantCacheProperties(CACHE_PER_TENANT, null));
        for (String tenant : new String[] {"acme", "globex", "initech"}) {
            TenantHolder.set(tenant);
            perTenant.put("order", "order of " + tenant);
            // The 1000 total is split among the tenants onboarded so far, so after three it reads
            // 1000 / 3 = 333.
            System.out.println(tenant + " onboarded, each tenant's max size: " + perTenant.getMaxSize());
        }

        TenantHolder.set("acme");
        ((MultiTenantCache<String, String>) shared).destroy();
        System.out.println("after destroy, acme reads: " + shared.get("greeting"));
        TenantHolder.set("globex");
        System.out.println("globex still reads: " + shared.get("greeting"));
    }
}
