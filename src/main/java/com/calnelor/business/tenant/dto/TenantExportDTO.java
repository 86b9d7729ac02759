/*
 * A plain Lombok holder with accessors, equals and toString. It has no @ExcelProperty titles,
 * unlike the user export rows.
 */
package com.calnelor.business.tenant.dto;

import lombok.Data;

import java.util.Date;

/**
 * A tenant as exported: its id as text, its company count and its admin's login (e-mail, else
 * phone).
 */
@Data
public class TenantExportDTO {

    private String tenantId;

    private String tenantCode;

    private String tenantName;

    private String tenantDesc;

    private Integer status;

    private Long companyCount;

    private String admin;

    private Date createTime;
}
