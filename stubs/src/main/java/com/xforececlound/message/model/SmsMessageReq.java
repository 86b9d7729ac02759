package com.xforececlound.message.model;

import lombok.Data;

/**
 * Stand-in for the message service's SMS request model, written from its callers: the mobile
 * number, the template and its values as a JSON object.
 */
@Data
public class SmsMessageReq {

    private String mobile;

    private String templateCode;

    private String templateParamJson;

    private Long tenantId;

    private String signName;
}
