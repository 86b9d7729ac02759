/*
 * Lombok @Data bean that pairs a tenant id with a tax number for one lookup.
 */
package com.calnelor.bo.org;

import lombok.Data;

/**
 * Finds the company orgs of a tenant by tax number.
 */
@Data
public class OrgCompanyQueryBo {

    private Long tenantId;

    private String taxNum;
}
