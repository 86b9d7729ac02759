/*
 * Finishes a login by optionally ending the account's other sessions and storing a fresh token
 * with a snapshot of the user. It then records the token in the account's Redis set, whose expiry
 * is pushed back on each login, so the set outlives every token in it. It requires both account
 * and user in the context and reads them without null checks.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.GenerateTokenStrategy;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Makes the login token: a random id kept in Redis (TOKEN_PREFIX + token) with the authorized
 * user for TOKEN_TIMEOUT_MINUTES. The account's tokens are listed under ACCOUNT_TOKENS_PREFIX +
 * accountId, so that a tenant with singleSession removes the earlier ones.
 */
@SuperBuilder
public class GenerateTokenStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    /**
     * Name of the token header and of the login cookie.
     */
    public static final String TOKEN_NAME = "x-access-token";
    public static final String TOKEN_PREFIX = "LOGIN_TOKEN_";
    public static final String ACCOUNT_TOKENS_PREFIX = "ACCOUNT_LOGIN_TOKENS_";
    public static final int TOKEN_TIMEOUT_MINUTES = 120;

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        Account account = loginContext.getAccount();
        RedisTemplate<Object, Object> redisTemplate = redisTemplate();
        String accountTokensKey = ACCOUNT_TOKENS_PREFIX + account.getAccountId();

        GenerateTokenStrategy strategy = loadStrategy(loginContext, GenerateTokenStrategy.class);
        // Both flags must hold. The earlier tokens are removed before the new one is written, so
        // the new token is never among them.
        if (strategy.isEnabled() && strategy.isSingleSession()) {
            Set<Object> tokens = redisTemplate.opsForSet().members(accountTokensKey);
            if (tokens != null && !tokens.isEmpty()) {
                // Set members are bare tokens, so the prefix is added to reach their value keys;
                // tokens that have already expired are simply absent.
                redisTemplate.delete(tokens.stream().map(t -> TOKEN_PREFIX + t).collect(Collectors.toList()));
            }
            redisTemplate.delete(accountTokensKey);
        }

        // Stripping the dashes leaves a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        redisTemplate.opsForValue().set(TOKEN_PREFIX + token, authorizedUser(loginContext), TOKEN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        // Add and expire are separate commands, so the set's lifetime restarts at
        // TOKEN_TIMEOUT_MINUTES from this login.
        redisTemplate.opsForSet().add(accountTokensKey, token);
        redisTemplate.expire(accountTokensKey, TOKEN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        loginContext.setToken(token);
    }

    private AuthorizedUser authorizedUser(LoginContext<T> loginContext) {
        User user = loginContext.getUser();
        Account account = loginContext.getAccount();
        AuthorizedUser authorizedUser = new AuthorizedUser();
        authorizedUser.setId(user.getId());
        authorizedUser.setAccountId(account.getAccountId());
        authorizedUser.setTenantId(user.getTenantId());
        // The user's transient tenant code and name stay blank when its tenant came loaded.
        Tenant tenant = user.getTenant();
        // defaultIfBlank keeps the user's own value unless it is blank, then uses the loaded
        // tenant's, or null when there is no tenant.
        authorizedUser.setTenantCode(StringUtils.defaultIfBlank(user.getTenantCode(), tenant == null ? null : tenant.getTenantCode()));
        authorizedUser.setTenantName(StringUtils.defaultIfBlank(user.getTenantName(), tenant == null ? null : tenant.getTenantName()));
        // An account with a blank username is recorded under the login name.
        authorizedUser.setUsername(StringUtils.defaultIfBlank(account.getUsername(), loginContext.getLoginName()));
        authorizedUser.setModules(user.getModules());
        // Roles are copied into plain Role values; a null role set becomes an empty set, not null.
        Set<IAuthorizedUser.Role> roles = user.getRoles() == null ? Collections.emptySet() : user.getRoles().stream()
                .map(role -> new IAuthorizedUser.Role(role.getId(), role.getCode(), role.getName(), role.getType()))
                .collect(Collectors.toSet());
        authorizedUser.setRoles(roles);
        authorizedUser.setAdmin(user.isAdmin());
        return authorizedUser;
    }
}
