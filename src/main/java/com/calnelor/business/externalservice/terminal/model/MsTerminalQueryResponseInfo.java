/*
 * Lombok data holder bound from the terminal query answer. terminalId is the key that
 * getTerminalMap indexes by.
 */
package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * An invoicing terminal as the terminal service answers it.
 */
@Data
public class MsTerminalQueryResponseInfo {

    private String terminalId;

    private String terminalNo;

    private MsCompanyInfo companyInfo;
}
