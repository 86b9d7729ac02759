/*
 * Lombok data holder for one resource listing row. The all-field constructor takes the fields in
 * declared order, from resourceId through createTime.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * A resource (resource code) with its app.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceDTO {

    private Long resourceId;

    private String resourceCode;

    private String resourceName;

    private Long appId;

    private String appName;

    private Integer status;

    private Date createTime;
}
