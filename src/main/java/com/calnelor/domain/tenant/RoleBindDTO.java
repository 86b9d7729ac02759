/*
 * Lombok data holder of a role's own fields plus fromRoleId and orgId. It carries no JSON view
 * annotations, unlike the listing DTOs.
 */
package com.calnelor.domain.tenant;

import lombok.Data;

/**
 * A role with what it is bound to (copied from the role).
 */
@Data
public class RoleBindDTO {

    private Long id;

    private Long tenantId;

    private String code;

    private String name;

    private String roleDesc;

    private Integer status;

    private Integer type;

    private Long fromRoleId;

    private Long orgId;
}
