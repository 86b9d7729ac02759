package com.calnelor.domain.resource;

/**
 * A resource set as a role answers it; the resource set entity is one.
 */
public interface ResourcesetDto {
}
