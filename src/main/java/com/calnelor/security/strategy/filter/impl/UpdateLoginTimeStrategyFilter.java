/*
 * Stores the time of a successful login on the account through AccountService. It reads the
 * account from the login context directly, so it expects an earlier filter to have set it.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

import lombok.experimental.SuperBuilder;

/**
 * Records the account's last login time.
 */
@SuperBuilder
public class UpdateLoginTimeStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        getBean(AccountService.class).updateLastLoginTime(loginContext.getAccount().getAccountId());
    }
}
