/*
 * Jackson calls equals with each property value and leaves the value out when it returns true.
 */
package com.calnelor.entity;

import org.hibernate.Hibernate;

/**
 * Jackson value filter for relations: a relation that was not loaded (a lazy proxy) is left out
 * of the JSON instead of being loaded, which outside a session would fail.
 */
public class UnloadedRelationFilter {

    @Override
    public boolean equals(Object value) {
        // A null value gives false, so a null relation is still written.
        return value != null && !Hibernate.isInitialized(value);
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
