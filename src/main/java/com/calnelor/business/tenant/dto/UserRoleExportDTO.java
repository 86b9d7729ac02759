/*
 * Lombok row whose columns are bound by @ExcelProperty title. It starts with the same three
 * account columns as the other user export sheets, followed by the role's code and name.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * A row of the user-role sheet of the user export: an account and one of its user's roles.
 */
@Data
public class UserRoleExportDTO {

    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    @ExcelProperty("手机号")
    private String telPhone;

    @ExcelProperty("角色代码")
    private String roleCode;

    @ExcelProperty("角色名称")
    private String roleName;
}
