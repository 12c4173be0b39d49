package com.ralnoro.commons.caching.tenancy.util;

import com.ralnoro.commons.context.tenancy.TenantHolder;

public final class TenantUtil {

    private TenantUtil() {
    }

    /**
     * @return the provider's id in a provider context, else the current thread's tenant
     */
    public static String getCurrentTenant() {
        // A provider context wins over any tenant set on the same thread. If neither is set, this
        // returns null.
        if (TenantHolder.isProvider()) {
            return TenantHolder.getProvider();
        } else {
            return TenantHolder.get();
        }
    }
}
