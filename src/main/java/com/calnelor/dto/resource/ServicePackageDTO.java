/*
 * Lombok data holder for one service package listing row, pairing appId with appName. The
 * all-field constructor follows the declared field order.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * A service package with its app.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageDTO {

    private Long servicePackageId;

    private String servicePackageCode;

    private String servicePackageName;

    private String servicePackageDesc;

    private Long appId;

    private String appName;

    private Integer status;

    private Date createTime;
}
