package com.calnelor.domain.validation;

/**
 * Bean validation groups.
 */
public interface ValidationGroup {

    /**
     * Constraints checked when an entry is created.
     */
    interface OnCreate {
    }
}
