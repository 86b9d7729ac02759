/*
 * Each field is bound to a column by its @ExcelProperty title. Every column is text except the
 * password-change flag, so values such as status, sex, source and expiry are written exactly as
 * set, with no conversion.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * A row of the users sheet of the user export.
 */
@Data
public class UserExportDTO {

    /**
     * username fills the account column (账号), while userName further down fills the user's name
     * column (用户名称).
     */
    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    /**
     * telPhone and email belong to the account; userPhone and userEmailAddr below are the user's
     * own contact columns.
     */
    @ExcelProperty("手机号")
    private String telPhone;

    @ExcelProperty("用户代码")
    private String userCode;

    @ExcelProperty("员工编号")
    private String userNumber;

    @ExcelProperty("用户名称")
    private String userName;

    @ExcelProperty("用户手机号")
    private String userPhone;

    @ExcelProperty("用户邮箱")
    private String userEmailAddr;

    @ExcelProperty("性别")
    private String userSex;

    @ExcelProperty("来源")
    private String sourceType;

    @ExcelProperty("状态")
    private String status;

    @ExcelProperty("过期时间")
    private String expiredDate;

    /**
     * The only numeric column, so the flag is written as a number rather than as text.
     */
    @ExcelProperty("首次登录修改密码")
    private Integer changePasswordFlag;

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
