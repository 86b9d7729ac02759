/*
 * Plain data holder pairing an org id with a company number.
 */
package com.calnelor.business.excel.company;

import lombok.Data;

/**
 * Looks up an org's company number: by org id, by number, or both.
 */
@Data
public class OrgCompanyNumberDTO {

    private Long orgId;

    private String companyNumber;
}
