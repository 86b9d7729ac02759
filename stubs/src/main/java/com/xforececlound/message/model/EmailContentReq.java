package com.xforececlound.message.model;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the message service's e-mail request model, written from its callers: the e-mail
 * address, the template and the values filled into it.
 */
@Data
public class EmailContentReq {

    private String email;

    private String templateCode;

    private Long tenantId;

    private Long appId;

    private Map<String, String> props;
}
