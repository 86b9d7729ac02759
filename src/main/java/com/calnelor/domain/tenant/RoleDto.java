package com.calnelor.domain.tenant;

/**
 * A role as users and tenants see it; the role entity is one.
 */
public interface RoleDto {
}
