/*
 * Common shape of the strategy classes: a name that keys the tenant's stored policy, a
 * description, and an on/off switch.
 */
package com.calnelor.security.strategy.model;

/**
 * A login or account security strategy of a tenant.
 */
public interface Strategy {

    String getName();

    String getDescription();

    /**
     * A strategy without its own switch is always in force.
     */
    default boolean isEnabled() {
        return true;
    }
}
