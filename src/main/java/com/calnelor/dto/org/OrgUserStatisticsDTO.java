/*
 * Lombok data pair of an org id and its user total, with both constructors.
 */
package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many users an org has.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserStatisticsDTO {

    private Long orgId;

    private Long userTotalNum;
}
