/*
 * Lombok data pair of a grading role id and a count, with a no-argument and an all-field
 * constructor.
 */
package com.calnelor.domain.tenant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many org roles a grading role is the source of.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgRoleCntDTO {

    private Long gradingRoleId;

    private Long orgRoleCnt;
}
