/*
 * Declares the terminal service's two POST endpoints, with the base URL taken from configuration.
 * Each sends the id list as a JSON request body and binds the JSON array it gets back to the model
 * classes.
 */
package com.calnelor.business.externalservice.terminal;

import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The terminal/device service: looks terminals and devices up by their ids; unknown ids are left
 * out of the answer.
 */
@FeignClient(name = "terminal-service", url = "${xforce.terminal.url}")
public interface TerminalFeignClient {

    @PostMapping("/terminal/terminals/query")
    List<MsTerminalQueryResponseInfo> queryTerminals(@RequestBody List<String> terminalIds);

    @PostMapping("/terminal/devices/query")
    List<MsDeviceInfo> queryDevices(@RequestBody List<String> deviceIds);
}
