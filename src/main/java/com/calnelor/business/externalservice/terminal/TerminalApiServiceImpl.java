/*
 * Wraps the terminal Feign client so callers get terminals and devices keyed by id instead of as
 * lists. Each method makes one remote call with the whole id list and indexes the answer. Ids the
 * service does not return have no entry.
 */
package com.calnelor.business.externalservice.terminal;

import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Looks invoicing terminals and printing devices up in the terminal service.
 */
@Service
public class TerminalApiServiceImpl {

    private final TerminalFeignClient terminalFeignClient;

    public TerminalApiServiceImpl(TerminalFeignClient terminalFeignClient) {
        this.terminalFeignClient = terminalFeignClient;
    }

    /**
     * @return the terminals found, by terminal id
     */
    public Map<String, MsTerminalQueryResponseInfo> getTerminalMap(List<String> terminalIds) {
        // If two entries share a terminal id, the merge function keeps the first; without it,
        // toMap would throw IllegalStateException.
        return terminalFeignClient.queryTerminals(terminalIds).stream()
                .collect(Collectors.toMap(MsTerminalQueryResponseInfo::getTerminalId, Function.identity(), (a, b) -> a));
    }

    /**
     * @return the devices found, by device id
     */
    public Map<String, MsDeviceInfo> getDeviceMap(List<String> deviceIds) {
        // Devices follow the same rule: when a device id appears twice, the first entry is kept.
        return terminalFeignClient.queryDevices(deviceIds).stream()
                .collect(Collectors.toMap(MsDeviceInfo::getDeviceId, Function.identity(), (a, b) -> a));
    }
}
