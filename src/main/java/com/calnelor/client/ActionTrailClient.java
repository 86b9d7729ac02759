/*
 * Feign client that posts audit records to the action-trail service at the base URL in
 * xforce.action-trail.url.
 */
package com.calnelor.client;

import com.calnelor.client.vo.MetricEvent;
import com.calnelor.client.vo.Response;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Sends audit records to the action-trail service.
 */
@FeignClient(name = "action-trail", url = "${xforce.action-trail.url}")
public interface ActionTrailClient {

    /**
     * The whole list travels in one request body as a JSON array, and the service's code and
     * message come back in a Response.
     */
    @PostMapping("/action-trail/actions")
    Response saveAction(@RequestBody List<MetricEvent> events);
}
