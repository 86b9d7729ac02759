/*
 * Lombok pair of an org id and one company number; an org with several numbers gives several
 * pairs.
 */
package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A company number of an org.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgCompanyNoDTO {

    private Long orgId;

    private String companyNo;
}
