/*
 * Declarative Feign client that posts a tenant's SMS request to the message service at the base
 * URL from xforce.message.url.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.model.SmsMessageReq;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Sends SMS messages through the message service.
 */
@FeignClient(name = "message-sms", url = "${xforce.message.url}")
public interface SmsMessageFeignClient {

    /**
     * Returns nothing, and a failed call surfaces as a Feign exception under default error
     * handling.
     */
    @PostMapping("/message/{tenantId}/sms")
    void send(@PathVariable("tenantId") String tenantId, @RequestBody SmsMessageReq request);
}
