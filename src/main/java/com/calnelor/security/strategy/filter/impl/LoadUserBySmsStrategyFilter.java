/*
 * Acts only on an SMS request. Blank input fails first, then the code is verified against phone
 * and msgId before any account lookup, so a wrong code never reaches account data. The account is
 * found by phone and its user loaded as in the password path, and the tenant must allow SMS login.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.message.service.MessageService;
import com.calnelor.dao.AccountDao;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.LoadUserBySmsStrategy;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * SMS login: checks the code sent to the phone, then loads the phone's account and its user.
 */
@SuperBuilder
public class LoadUserBySmsStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        if (!(loginContext.getLoginRequest() instanceof SmsLoginRequest)) {
            return;
        }
        SmsLoginRequest request = (SmsLoginRequest) loginContext.getLoginRequest();
        if (StringUtils.isBlank(request.getPhone()) || StringUtils.isBlank(request.getCode())) {
            fail(loginContext, "手机号和验证码不能为空");
            return;
        }
        if (!getBean(MessageService.class).checkAuthSmsCode(request.getCode(), request.getPhone(), request.getMsgId())) {
            fail(loginContext, "验证码错误");
            return;
        }
        // A single account per phone is expected here, unlike the password path, which refuses
        // duplicate matches.
        Account account = getBean(AccountDao.class).findByTelPhone(request.getPhone());
        if (account == null) {
            fail(loginContext, "无法找到账户");
            return;
        }
        loadUser(loginContext, account, null);
        if (loginContext.isFailed()) {
            return;
        }
        // Tenant support can only be checked after the user is loaded, because the tenant comes
        // from the user.
        if (!loadStrategy(loginContext, LoadUserBySmsStrategy.class).isEnabled()) {
            fail(loginContext, "该租户不支持短信验证码登录");
        }
    }
}
