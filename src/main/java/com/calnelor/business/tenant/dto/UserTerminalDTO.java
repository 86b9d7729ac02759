/*
 * Lombok row bound by @ExcelProperty title. After the three shared account columns come the
 * terminal, printing device and device number, then the company's name and tax number.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * A row of the terminal or printing device sheet of the user export: an account, one terminal or
 * device and its company.
 */
@Data
public class UserTerminalDTO {

    @ExcelProperty("账号")
    private String username;

    @ExcelProperty("邮箱")
    private String email;

    @ExcelProperty("手机号")
    private String telPhone;

    @ExcelProperty("税控终端")
    private String ticketOpeningTerminal;

    @ExcelProperty("税控设备")
    private String printingEquipment;

    /**
     * Device number column (设备编号), kept separate from the terminal and device names.
     */
    @ExcelProperty("设备编号")
    private String devNum;

    @ExcelProperty("公司名称")
    private String companyName;

    @ExcelProperty("税号")
    private String taxNum;
}
