/*
 * Declares a POST route under /global that receives pushed account notices and answers with the
 * notice DTO itself, not wrapped in ResponseEntity.
 */
package com.calnelor.api.global.account;

import com.calnelor.domain.account.DidiAccountDto;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Account notices pushed by the Didi platform (deprecated).
 */
public interface DidiAccountApi {

    /**
     * All four parameters are optional, so any missing one reaches the method as null, and any
     * presence or sign check is left to the implementation.
     */
    @ResponseBody
    @RequestMapping(name = "滴滴帐号通知", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/didi/accounts/notices", method = RequestMethod.POST)
    DidiAccountDto notice(@RequestParam(value = "data", required = false) String data,
                          @RequestParam(value = "appId", required = false) Long appId,
                          @RequestParam(value = "timestamp", required = false) String timestamp,
                          @RequestParam(value = "sign", required = false) String sign);
}
