/*
 * Lombok @Data bean with generated accessors. queryType selects which of orgId, orgCode and
 * orgName names the org, and the two optional dates bound the users' creation time.
 */
package com.calnelor.bo.user;

import lombok.Data;

import java.util.Date;

/**
 * Finds the users of an org given by id (queryType 1), code (2) or name (3): of the org alone,
 * or (with parentIds, the org's path) of every org below it too; optionally only users created
 * in a time range.
 */
@Data
public class OrgUserComplexBO {

    private Long tenantId;

    private Integer queryType;

    private Long orgId;

    private String orgCode;

    private String orgName;

    private Integer rangeType;

    private String parentIds;

    private Date createdDateBegin;

    private Date createdDateEnd;
}
