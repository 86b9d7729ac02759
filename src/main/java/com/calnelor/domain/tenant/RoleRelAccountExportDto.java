/*
 * One EasyExcel row per role and account pair, and each @ExcelProperty value is a column header.
 * @Data still makes the other accessors, while the hand-written pairs below keep username and
 * userName as two separate columns.
 */
package com.calnelor.domain.tenant;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of the role grant export: a role and one account (user) holding it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleRelAccountExportDto {

    @ExcelProperty("角色代码")
    private String roleCode;

    @ExcelProperty("角色名称")
    private String roleName;

    /**
     * The account's login name, in a column of its own, separate from userName.
     */
    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    @ExcelProperty("手机号")
    private String telPhone;

    /**
     * The user's name, a different value from username even though the names differ only in case.
     */
    @ExcelProperty("用户名称")
    private String userName;

    @ExcelProperty("用户代码")
    private String userCode;

    // Written out: Lombok sees username and userName as one name and would make only one pair.
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
