/*
 * Columns are bound by header title through EasyExcel's @ExcelProperty. Because equals and
 * hashCode skip DataRow's fields, two rows with the same action, account and role code compare
 * equal whatever their DataRow state.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A row of the role-account import sheet: bind (绑定) or unbind (解绑) the users of an account
 * to or from a role.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class RoleAccountImportDto extends DataRow {

    @ExcelProperty("操作")
    private String action;

    @ExcelProperty("账号")
    private String account;

    @ExcelProperty("角色代码")
    private String roleCode;
}
