package com.ralnoro.commons.caching.tenancy;

import com.ralnoro.commons.caching.Cache;
import com.ralnoro.commons.caching.UnsupportedPropertiesException;
import com.ralnoro.commons.caching.tenancy.util.TenantUtil;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.commons.service.bootstrap.support.ServiceBootstrapper;
import com.ralnoro.commons.service.bootstrap.support.ServiceDestroyer;

/**
 * Tying into bootstrap and destroy lets the service lifecycle onboard and offboard the current
 * tenant's cache.
 */
public interface MultiTenantCache<K, V> extends Cache<K, V>, ServiceBootstrapper, ServiceDestroyer {

    public static final Logger LOGGER = LoggerFactory.getLogger(MultiTenantCache.class);
    
    /**
     * Sets up the resources this cache needs to serve the given tenant.
     *
     * @throws com.ralnoro.commons.caching.UnsupportedPropertiesException if unable to apply cache properties while onboarding
     * the tenant. That is, if, for example {@link MultiTenantCacheProperties#getNativeProperties()} returns a type which
     * cannot be applied by the implementation.
     *
     * @param tenantId the ID of the tenant to onboard
     */
    void onboardTenant(String tenantId) throws UnsupportedPropertiesException;
    
    /**
     * Releases the resources this cache holds for the given tenant.
     *
     * @throws com.ralnoro.commons.caching.UnsupportedPropertiesException if unable to apply cache properties while offboarding
     * the tenant. That is, if, for example {@link MultiTenantCacheProperties#getNativeProperties()} returns a type which
     * cannot be applied by the implementation.
     *
     * @param tenantId the ID of the tenant to offboard
     */
    void offboardTenant(String tenantId) throws UnsupportedPropertiesException;
    
    /**
     * Onboards the current tenant, logging a failure instead of throwing it.
     *
     */
    default void bootstrap() {
        String tenant = TenantUtil.getCurrentTenant();
        LOGGER.debug("Bootstrapping cache for tenant {}", tenant);
        // Failures are only logged so that bootstrapping goes on; the cache then tries onboarding
        // again lazily where the implementation supports it.
        try {
    		onboardTenant(tenant);
        } catch (UnsupportedPropertiesException e) {
        	LOGGER.error("Failed to onboard tenant {}'s cache: {}", tenant, e.getMessage());
        }
    }
    
    /**
     * Offboards the current tenant, logging a failure instead of throwing it.
     *
     */
    default void destroy() {
    	String tenant = TenantUtil.getCurrentTenant();
    	LOGGER.debug("Destroying cache for tenant {}", tenant);
    	try {
    		// Offboarding failures are logged, not thrown, so shutdown of the remaining services
    		// goes on.
    		offboardTenant(tenant);
    	} catch (UnsupportedPropertiesException e) {
    		LOGGER.error("Failed to offboard tenant {}'s cache: {}", tenant, e.getMessage());
    	}
    }

}
