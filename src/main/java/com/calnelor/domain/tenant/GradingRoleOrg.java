/*
 * Lombok data holder for one org in a grading role's scope, keyed by roleId and orgId, with both
 * constructors. All fields are in the List JSON view.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An org in the scope of a grading role.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GradingRoleOrg {

    @JsonView(View.List.class)
    private Long roleId;

    @JsonView(View.List.class)
    private Long orgId;

    @JsonView(View.List.class)
    private String orgCode;

    @JsonView(View.List.class)
    private String orgName;

    @JsonView(View.List.class)
    private Long parentId;

    /**
     * Held as one String, unlike the Long parentId; nothing in this class splits or parses it.
     */
    @JsonView(View.List.class)
    private String parentIds;
}
