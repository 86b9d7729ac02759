/*
 * Lombok data holder; resourcesetCodes is kept as one unsplit string.
 */
package com.calnelor.domain.tenant;

import lombok.Data;

/**
 * A row of the system role import: a tenant code and its resource set codes (comma-separated).
 */
@Data
public class RoleResourcesetRelDto {

    private String tenantCode;

    private String resourcesetCodes;
}
