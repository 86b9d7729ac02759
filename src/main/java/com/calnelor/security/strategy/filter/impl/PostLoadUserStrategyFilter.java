/*
 * Runs after the account and user have been loaded into the login context. It fails the login when
 * either one is missing. Where the tenant's strategy switches a check on, it also fails the login
 * when the account or user status is not 1. Each failure returns at once, so a login gets at most
 * one failure message from here.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.PostLoadUserStrategy;

import lombok.experimental.SuperBuilder;

/**
 * After loading: refuses a disabled or locked account (status other than 1) and a disabled user,
 * as far as the tenant's strategy checks them.
 */
@SuperBuilder
public class PostLoadUserStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        Account account = loginContext.getAccount();
        User user = loginContext.getUser();
        // Checked before the strategy is read, so a missing account or user fails even when the
        // strategy is switched off.
        if (account == null || user == null) {
            fail(loginContext, "未找到登录用户");
            return;
        }
        PostLoadUserStrategy strategy = loadStrategy(loginContext, PostLoadUserStrategy.class);
        if (!strategy.isEnabled()) {
            return;
        }
        // A null status counts as not active, and only the value 1 passes, so statuses 0 and 2 are
        // both refused.
        if (strategy.isCheckAccountStatus() && (account.getStatus() == null || 1 != account.getStatus())) {
            fail(loginContext, "账户已被锁定或禁用");
            return;
        }
        if (strategy.isCheckUserStatus() && (user.getStatus() == null || 1 != user.getStatus())) {
            fail(loginContext, "用户已被禁用");
        }
    }
}
