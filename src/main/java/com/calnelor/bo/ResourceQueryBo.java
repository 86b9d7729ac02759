/*
 * Lombok @Data bean that holds the filter values of one resource page query, with generated
 * getters, setters, equals and hashCode.
 */
package com.calnelor.bo;

import lombok.Data;

/**
 * Filters of the resource pages (blank ones are left out).
 */
@Data
public class ResourceQueryBo {

    private Long appId;

    private Long resourceId;

    private String resourceCode;

    private String resourceName;

    private Long serviceApiId;

    private Integer status;
}
