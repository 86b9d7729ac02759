/*
 * One EasyExcel row. Each @ExcelProperty value is its column's header text, and a role with
 * several resource sets gives one row per set.
 */
package com.calnelor.domain.tenant;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of the role and resource set export: a role and one of its resource sets.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleExportDto {

    @ExcelProperty("角色代码")
    private String roleCode;

    @ExcelProperty("角色名称")
    private String roleName;

    @ExcelProperty("角色描述")
    private String roleDesc;

    @ExcelProperty("功能集代码")
    private String resourcesetCode;

    @ExcelProperty("功能集名称")
    private String resourcesetName;
}
