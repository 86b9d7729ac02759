package com.calnelor.domain.resource;

/**
 * A resource as a role answers it; the resource entity is one.
 */
public interface ResourceDto {
}
