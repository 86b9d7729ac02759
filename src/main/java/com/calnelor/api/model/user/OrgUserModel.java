/*
 * Defines the request and answer shapes of the org user pages. OrgUserRequest names an org by id,
 * OrgUserComplexRequest names it by id, code or name with an optional creation window, and
 * OrgUserResponse is one row of a user and its org. Required fields carry @NotNull, dates bind
 * from request text in one pattern, and Lombok generates accessors and toString.
 */
package com.calnelor.api.model.user;

import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Requests and answers of the org user pages.
 */
public class OrgUserModel {

    /**
     * The users of an org: of the org alone (rangeType 0) or of every org below it too (1).
     */
    @Getter
    @Setter
    @ToString
    public static class OrgUserRequest {
        @NotNull(message = "租户ID不能为空")
        private Long tenantId;
        @NotNull(message = "组织ID不能为空")
        private Long orgId;
        /**
         * Only tenantId and orgId are required, so a null rangeType passes validation.
         */
        private Integer rangeType;
    }

    /**
     * The users of an org given by id (queryType 1), code (2) or name (3), of the org alone
     * (rangeType 0) or of every org below it too (1), optionally created in a date range.
     */
    @Getter
    @Setter
    @ToString
    public static class OrgUserComplexRequest {
        @NotNull(message = "租户ID不能为空")
        private Long tenantId;
        @NotNull(message = "查询类型不能为空")
        private Integer queryType;
        private Long orgId;
        private String orgCode;
        private String orgName;
        private Integer rangeType;
        /**
         * The pattern applies when Spring binds the date from request parameters; both ends of the
         * window are optional.
         */
        @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private Date createdDateBegin;
        @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private Date createdDateEnd;
    }

    /**
     * A user of an org.
     */
    @Getter
    @Setter
    @ToString
    @JsonView(View.List.class)
    public static class OrgUserResponse {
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
}
