/*
 * Lombok data holder whose fields are all Strings, ids and status included, so every value is
 * already text when a row is built.
 */
package com.calnelor.domain.user;

import lombok.Data;

/**
 * A user as exported: its account, tags, orgs and roles in text columns (several values joined
 * by "/").
 */
@Data
public class UserExportDto {

    private String userId;

    private String userName;

    private String userCode;

    private String userNumber;

    private String status;

    private String accountName;

    private String email;

    private String telPhone;

    private String invoices;

    private String printingEquipment;

    private String ticketOpeningTerminal;

    private String orgNames;

    private String orgCodes;

    private String roleNames;

    private String roleCodes;
}
