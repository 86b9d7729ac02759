/*
 * Lombok @Data bean that holds the filter values of one service package page query, with generated
 * getters, setters, equals and hashCode.
 */
package com.calnelor.bo;

import lombok.Data;

/**
 * Filters of the service package pages (blank ones are left out).
 */
@Data
public class ServicePackageQueryBo {

    private Long appId;

    private Long servicePackageId;

    private String servicePackageCode;

    private String servicePackageName;

    private Long resourcesetId;

    private Integer status;
}
