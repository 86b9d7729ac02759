/*
 * Lombok data holder for one row of an org role listing, with both ids and display names, so a
 * list can show names without further lookups. All fields are in the List JSON view.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Data;

import java.util.Date;

/**
 * An org role: a role of one org, made from a grading role (fromRoleId).
 */
@Data
public class OrgRoleDTO {

    @JsonView(View.List.class)
    private Long id;

    @JsonView(View.List.class)
    private Long tenantId;

    @JsonView(View.List.class)
    private String code;

    @JsonView(View.List.class)
    private String name;

    @JsonView(View.List.class)
    private String roleDesc;

    @JsonView(View.List.class)
    private Integer status;

    @JsonView(View.List.class)
    private Integer type;

    /**
     * Id of the grading role this org role was made from; fromRoleName beside it carries that
     * role's name.
     */
    @JsonView(View.List.class)
    private Long fromRoleId;

    @JsonView(View.List.class)
    private String fromRoleName;

    /**
     * The single org this role belongs to; orgName is that org's name.
     */
    @JsonView(View.List.class)
    private Long orgId;

    @JsonView(View.List.class)
    private String orgName;

    @JsonView(View.List.class)
    private Long userCnt;

    @JsonView(View.List.class)
    private Date createTime;
}
