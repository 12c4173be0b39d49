/*
 * Stand-in for the maker's tenant context module, which no registry serves: the current thread's
 * tenant and provider, each thread with its own.
 */
package com.ralnoro.commons.context.tenancy;

public final class TenantHolder {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();
    private static final ThreadLocal<String> PROVIDER = new ThreadLocal<>();

    private TenantHolder() {
    }

    public static String get() {
        return TENANT.get();
    }

    public static void set(String tenant) {
        TENANT.set(tenant);
    }

    public static boolean isProvider() {
        return PROVIDER.get() != null;
    }

    public static String getProvider() {
        return PROVIDER.get();
    }

    public static void setProvider(String provider) {
        PROVIDER.set(provider);
    }
}
