package com.calnelor.domain.org;

/**
 * An extension (key and value) of an org as the org answers it; the org extension entity is one.
 */
public interface OrgExtensionDto {
}
