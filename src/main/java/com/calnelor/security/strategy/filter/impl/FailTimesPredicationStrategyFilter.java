/*
 * Refuses a password login while the stored fail count for its login name is at or above the
 * tenant's threshold. It only reads Redis. PasswordValidationStrategyFilter counts and clears the
 * failures, using this class's static helpers, so both filters agree on key, count and defaults.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Refuses a password login while its login name is held back: its failures (counted by
 * PasswordValidationStrategyFilter under ACCOUNT_LOGIN_FAILS_PREFIX + login name, the keys
 * AccountService clears when an account is unlocked) have reached the tenant's threshold and
 * their timeout has not run out yet.
 */
@SuperBuilder
public class FailTimesPredicationStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        // SMS logins are never held back by password failures.
        if (!isPasswordLogin(loginContext.getLoginRequest())) {
            return;
        }
        AccountLoginFailStrategy strategy = loadStrategy(loginContext, AccountLoginFailStrategy.class);
        if (!strategy.isEnabled()) {
            return;
        }
        RedisTemplate<Object, Object> redisTemplate = redisTemplate();
        String key = failsKey(loginContext);
        if (failTimes(redisTemplate, key) >= threshold(strategy)) {
            Long seconds = redisTemplate.getExpire(key, TimeUnit.SECONDS);
            // Rounds the remaining time up to whole minutes: 61 seconds left gives (61 + 59) / 60
            // = 2. A key with no expiry (-1) or already gone (-2) falls back to the configured
            // timeout.
            int minutes = seconds != null && seconds > 0 ? (int) ((seconds + 59) / 60) : timeout(strategy);
            fail(loginContext, AccountLoginFailStrategy.lockMessage(minutes));
        }
    }

    static boolean isPasswordLogin(LoginRequest request) {
        return request instanceof PasswordLoginRequest || request instanceof TwoFactorPasswordLoginRequest;
    }

    static String failsKey(LoginContext<?> loginContext) {
        return AccountLoginFailStrategy.ACCOUNT_LOGIN_FAILS_PREFIX + loginContext.getLoginName();
    }

    static int failTimes(RedisTemplate<Object, Object> redisTemplate, String key) {
        Object value = redisTemplate.opsForValue().get(key);
        // A missing key, or a value not read back as a Number, counts as zero failures.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static int threshold(AccountLoginFailStrategy strategy) {
        // A tenant threshold or timeout left null falls back to the class default.
        return ObjectUtils.defaultIfNull(strategy.getThreshold(), AccountLoginFailStrategy.DEFAULT_THRESHOLD);
    }

    static int timeout(AccountLoginFailStrategy strategy) {
        return ObjectUtils.defaultIfNull(strategy.getTimeout(), AccountLoginFailStrategy.DEFAULT_TIMEOUT);
    }
}
