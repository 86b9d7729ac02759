/*
 * Answers the notice endpoint of DidiAccountApi, which is marked @Deprecated. It logs the incoming
 * data, appId, timestamp and sign, and returns errno -1 with a message that the interface is being
 * retired.
 */
package com.calnelor.business.account.controller;

import com.calnelor.api.global.account.DidiAccountApi;
import com.calnelor.business.account.service.DidiAccounService;
import com.calnelor.domain.account.DidiAccountDto;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Deprecated
@Api(value = "滴滴帐号相关接口", description = "滴滴帐号相关接口")
@Controller
public class DidiAccountController implements DidiAccountApi {
    private static final Logger log = LoggerFactory.getLogger(DidiAccountController.class);
    @Resource
    private DidiAccounService didiAccounService;


    @Override
    public DidiAccountDto notice(String data, Long appId, String timestamp, String sign) {
        log.info("data=={}, appId=={}, timestamp=={},sign=={}", data, appId, timestamp, sign);
        // The reply never depends on the input: every call returns the same errno -1 and message,
        // and nothing is handed to a service.
        DidiAccountDto didiAccountDto = new DidiAccountDto();
        didiAccountDto.setErrno(-1);
        didiAccountDto.setErrmsg("接口废弃中.");
        return didiAccountDto;
    }
}
