/*
 * Lombok row bound to columns by @ExcelProperty title. The first three columns repeat the account
 * identity used on the other user export sheets, so rows can be matched across sheets by account.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * A row of the user-org sheet of the user export: an account and one of its user's orgs.
 */
@Data
public class UserOrgExportDTO {

    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    @ExcelProperty("手机号")
    private String telPhone;

    @ExcelProperty("组织代码")
    private String orgCode;

    @ExcelProperty("组织名称")
    private String orgName;

    @ExcelProperty("税号")
    private String taxNum;

    @ExcelProperty("公司编号")
    private String companyNos;
}
