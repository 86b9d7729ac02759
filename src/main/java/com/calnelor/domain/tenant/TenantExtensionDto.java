package com.calnelor.domain.tenant;

/**
 * An extension (key and value) of a tenant as the tenant answers it; the tenant extension entity
 * is one.
 */
public interface TenantExtensionDto {
}
