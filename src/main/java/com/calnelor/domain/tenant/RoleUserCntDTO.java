/*
 * Lombok data pair of a role id and its user count, with both constructors.
 */
package com.calnelor.domain.tenant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many users a role has.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleUserCntDTO {

    private Long roleId;

    private Long roleUserCnt;
}
