/*
 * Binds the three columns of one imported row by their titles, with blank checks whose messages
 * name the missing value.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the company service package import: the company (by tenant code and tax number) and
 * the codes of the service packages to bind to it, separated by commas.
 */
@Getter
@Setter
public class CompanyPackageImportRow extends DataRow {

    @NotBlank(message = "租户代码不能为空")
    @ExcelProperty("租户代码")
    private String tenantCode;

    @NotBlank(message = "公司税号不能为空")
    @ExcelProperty("公司税号")
    private String taxNum;

    @NotBlank(message = "产品服务包代码不能为空")
    @ExcelProperty("产品服务包代码")
    private String packageCodes;
}
