/*
 * Lombok data holder for one row of a grading role listing. Every field carries
 * @JsonView(View.List.class), so all of them are written when a response is serialized with the
 * List view.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Data;

import java.util.Date;

/**
 * A grading (hierarchical admin) role, with how many users hold it and how many org roles come
 * from it.
 */
@Data
public class GradingRoleDTO {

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

    @JsonView(View.List.class)
    private Long userCnt;

    /**
     * The same count that OrgRoleCntDTO holds, there keyed by gradingRoleId.
     */
    @JsonView(View.List.class)
    private Long orgRoleCnt;

    @JsonView(View.List.class)
    private Date createTime;
}
