/*
 * Lombok data holder with three constructors: none, all nine fields, and the eight-field one
 * below, which leaves companyNos null so the list can be set afterwards.
 */
package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A company org found by tax number, with its company numbers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgCompanyDTO {

    private Long orgId;

    private Long tenantId;

    private String orgCode;

    private String orgName;

    private Long companyId;

    private String companyCode;

    private String companyName;

    private String taxNum;

    private List<String> companyNos;

    /**
     * Without company numbers (a query's row).
     */
    public OrgCompanyDTO(Long orgId, Long tenantId, String orgCode, String orgName, Long companyId, String companyCode,
                         String companyName, String taxNum) {
        // Delegates to the all-field constructor with companyNos null, so reading the list before
        // it is set gives null, not an empty list.
        this(orgId, tenantId, orgCode, orgName, companyId, companyCode, companyName, taxNum, null);
    }
}
