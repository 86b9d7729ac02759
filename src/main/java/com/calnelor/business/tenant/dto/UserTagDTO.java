/*
 * Lombok row bound by @ExcelProperty title. After the three shared account columns come the tag
 * type and two value columns, invoice type and extension field.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * A row of the invoice type or extension sheet of the user export: an account and one tag value.
 */
@Data
public class UserTagDTO {

    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    @ExcelProperty("手机号")
    private String telPhone;

    @ExcelProperty("标签类型")
    private String tagType;

    @ExcelProperty("发票类型")
    private String invoiceType;

    @ExcelProperty("扩展字段")
    private String businessExtensionAttribute;
}
