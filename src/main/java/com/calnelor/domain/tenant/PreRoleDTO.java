/*
 * Lombok data holder for one preset role, with both constructors, and all fields in the List JSON
 * view. The all-field constructor takes the fields in declared order, so reordering them changes
 * its parameter list.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * A preset role, with the app and service package it belongs to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreRoleDTO {

    /**
     * Unlike GradingRoleDTO and OrgRoleDTO, this class has no tenantId field.
     */
    @JsonView(View.List.class)
    private Long id;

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
     * appId and servicePackageId each sit next to the matching name.
     */
    @JsonView(View.List.class)
    private Long appId;

    @JsonView(View.List.class)
    private String appName;

    @JsonView(View.List.class)
    private Long servicePackageId;

    @JsonView(View.List.class)
    private String servicePackageName;

    @JsonView(View.List.class)
    private Date createTime;
}
