/*
 * Lombok data holder bound from the device query answer. deviceId is the key that getDeviceMap
 * indexes by.
 */
package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * A printing device as the terminal service answers it.
 */
@Data
public class MsDeviceInfo {

    private String deviceId;

    private String deviceNo;

    private MsCompanyInfo companyInfo;
}
