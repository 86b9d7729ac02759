/*
 * Declarative Feign client that posts a tenant's e-mail request to the message service at the base
 * URL from xforce.message.url.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.model.EmailContentReq;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Sends e-mails through the message service.
 */
@FeignClient(name = "message-email", url = "${xforce.message.url}")
public interface EmailContentFeignClient {

    /**
     * Returns nothing, and a failed call surfaces as a Feign exception under default error
     * handling.
     */
    @PostMapping("/message/{tenantId}/email")
    void send(@PathVariable("tenantId") String tenantId, @RequestBody EmailContentReq request);
}
