/*
 * Lombok data holder joining a user with one org, so a user in several orgs gives one object per
 * org. It carries no JSON view annotations.
 */
package com.calnelor.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * A user of an org, as the org user pages list it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserDTO {

    private Long userId;

    private Long tenantId;

    private Long accountId;

    private String userCode;

    private String userName;

    private String userNumber;

    private String userPhone;

    private String userEmailAddr;

    private Integer status;

    private Long orgId;

    private String orgCode;

    private String orgName;

    private Date createTime;
}
