/*
 * A flat snapshot of a company at one audit revision, with the revision's number, type and time,
 * all shown in the List view.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Data;

import java.util.Date;

/**
 * One entry of a company's history: the company as it was at a revision.
 */
@Data
public class CompanyHisDTO {

    @JsonView(View.List.class)
    private Long companyId;

    @JsonView(View.List.class)
    private String companyCode;

    @JsonView(View.List.class)
    private String companyName;

    @JsonView(View.List.class)
    private String taxNum;

    @JsonView(View.List.class)
    private Long hostTenantId;

    @JsonView(View.List.class)
    private Integer status;

    /**
     * revision and revisionTime tell when the snapshot was taken; the company fields hold the
     * values at that point.
     */
    @JsonView(View.List.class)
    private Integer revision;

    @JsonView(View.List.class)
    private String revisionType;

    @JsonView(View.List.class)
    private Date revisionTime;
}
