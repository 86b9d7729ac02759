/*
 * Verifies the password through AccountService, where an IllegalArgumentException means a wrong
 * password. It keeps the Redis fail count under the same key FailTimesPredicationStrategyFilter
 * reads. It requires the account in the context, and the account the service returns replaces it.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Checks the password of a password login (first step or second factor). A wrong one is counted
 * for the tenant's timeout; the failure that reaches the threshold holds the login name back.
 * A right one clears the count.
 */
@SuperBuilder
public class PasswordValidationStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    private static final String WRONG_PASSWORD_MESSAGE = "用户名或密码错误";

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        LoginRequest request = loginContext.getLoginRequest();
        String password;
        if (request instanceof PasswordLoginRequest) {
            password = ((PasswordLoginRequest) request).getPassword();
        } else if (request instanceof TwoFactorPasswordLoginRequest) {
            password = ((TwoFactorPasswordLoginRequest) request).getPassword();
        } else {
            return;
        }
        RedisTemplate<Object, Object> redisTemplate = redisTemplate();
        String key = FailTimesPredicationStrategyFilter.failsKey(loginContext);
        try {
            loginContext.setAccount(getBean(AccountService.class)
                    .checkPasswordByAccountId(loginContext.getAccount().getAccountId(), password));
        } catch (IllegalArgumentException e) {
            // With the strategy disabled, a wrong password fails without touching the count.
            AccountLoginFailStrategy strategy = loadStrategy(loginContext, AccountLoginFailStrategy.class);
            if (!strategy.isEnabled()) {
                fail(loginContext, WRONG_PASSWORD_MESSAGE);
                return;
            }
            int timeout = FailTimesPredicationStrategyFilter.timeout(strategy);
            int fails = FailTimesPredicationStrategyFilter.failTimes(redisTemplate, key) + 1;
            // Each failure rewrites the count with a fresh timeout, so the window restarts. With
            // threshold 5 and timeout 30, five failures, each within 30 minutes of the previous
            // one, hold the name back until 30 minutes after the last.
            redisTemplate.opsForValue().set(key, fails, timeout, TimeUnit.MINUTES);
            // The failure that reaches the threshold already gets the hold message, naming the
            // full timeout.
            if (fails >= FailTimesPredicationStrategyFilter.threshold(strategy)) {
                fail(loginContext, AccountLoginFailStrategy.lockMessage(timeout));
            } else {
                fail(loginContext, WRONG_PASSWORD_MESSAGE);
            }
            return;
        }
        // A right password deletes the count even when the strategy is disabled.
        redisTemplate.delete(key);
    }
}
