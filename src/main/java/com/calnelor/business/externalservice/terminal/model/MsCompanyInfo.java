/*
 * Lombok data holder nested in both terminal and device answers, carrying the company name and tax
 * number.
 */
package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * The company a terminal or device belongs to, as the terminal service answers it.
 */
@Data
public class MsCompanyInfo {

    private String companyName;

    private String taxNo;
}
