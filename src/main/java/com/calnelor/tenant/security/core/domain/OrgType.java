/*
 * Fixed order of three org types. Each one pairs a sheet number with the one-character separator
 * that closes an id of that type in a parentIds path.
 */
package com.calnelor.tenant.security.core.domain;

/**
 * Type of an org. value() is the number used in Excel sheets; separator() closes the org's id in
 * the parentIds path. Declared in value order, so the ordinal equals the value.
 */
public enum OrgType {
    GROUP(0, "#"),
    COMPANY(1, "$"),
    NORMAL(2, "-");

    private final int value;
    private final String separator;

    OrgType(int value, String separator) {
        this.value = value;
        this.separator = separator;
    }

    public int value() {
        return value;
    }

    public String separator() {
        return separator;
    }
}
