/*
 * Maps each role type to the integer stored for it, 0 to 3 in declaration order.
 */
package com.calnelor.constants;

/**
 * Role types, as stored in a role's type and a role-user relation's relType.
 */
public enum RoleTypeEnum {
    GLOBAL(0),
    HIERARCHY(1),
    ORG(2),
    PRE(3);

    private final Integer type;

    RoleTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
