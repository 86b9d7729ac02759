/*
 * Lombok @Data bean that holds the tenant, org, range type and org path of one user lookup.
 */
package com.calnelor.bo.user;

import lombok.Data;

/**
 * Finds the users of an org: of the org alone, or (with parentIds, the org's path) of every org
 * below it too.
 */
@Data
public class OrgUserBO {

    private Long tenantId;

    private Long orgId;

    private Integer rangeType;

    private String parentIds;
}
