package com.calnelor.domain.tenant;

/**
 * A tenant as a tenant creation answers it; the tenant entity is one.
 */
public interface TenantDto {
}
