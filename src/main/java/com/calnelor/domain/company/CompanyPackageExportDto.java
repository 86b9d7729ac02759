/*
 * Each field becomes one spreadsheet column under the header in its @ExcelProperty; packageCodes
 * holds all the company's package codes in one cell, and statusName holds the status as text.
 */
package com.calnelor.domain.company;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * One row of the company service package export: a company (by tenant and tax number), the codes
 * of its service packages and their status.
 */
@Data
public class CompanyPackageExportDto {

    @ExcelProperty("租户代码")
    private String tenantCode;

    @ExcelProperty("公司税号")
    private String taxNum;

    @ExcelProperty("产品服务包代码")
    private String packageCodes;

    @ExcelProperty("状态")
    private String statusName;
}
