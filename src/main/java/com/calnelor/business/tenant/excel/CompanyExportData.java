/*
 * Lombok row with three @ExcelProperty columns: company code, name and tax number.
 */
package com.calnelor.business.tenant.excel;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * One row of the company sheet of the org export, copied from the org's company.
 */
@Data
public class CompanyExportData {

    @ExcelProperty("公司代码")
    private String companyCode;

    @ExcelProperty("公司名称")
    private String companyName;

    @ExcelProperty("公司税号")
    private String taxNum;
}
