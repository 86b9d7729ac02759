/*
 * Holds the current request's client id in a ThreadLocal. The authorization interceptor sets it
 * from the x-client-id header and clears it afterwards, so a reused thread does not carry it into
 * the next request.
 */
package com.calnelor.tenant.security.core.context;

/**
 * The client id the current request names in its client header, per thread.
 */
public final class ClientInfoHolder {

    private static final ThreadLocal<String> HOLDER = new ThreadLocal<>();

    private ClientInfoHolder() {
    }

    /**
     * The client id, or null when the request named none.
     */
    public static String get() {
        return HOLDER.get();
    }

    public static void put(String clientId) {
        HOLDER.set(clientId);
    }

    public static void clear() {
        HOLDER.remove();
    }
}
