/*
 * Base class that every login filter extends. It holds the filter's sort priority and the Spring
 * context from which beans are looked up on each call. It also offers helpers shared by the
 * filters: fail marks the context so the chain stops after this filter, and loadStrategy resolves
 * a tenant's settings. loadUser and loadTicketUser put account and user into the context and
 * report their own failures through fail. A filter built without applicationContext fails on its
 * first bean lookup.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.impl.TwoFactorValidStrategyFilter;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * One step of a login chain. Filters run by ascending priority; a filter that refuses the login
 * calls fail(...) and returns, and the chain stops there.
 */
@Getter
@SuperBuilder
public abstract class StrategyFilter<T extends LoginRequest> {

    /**
     * Lower runs earlier; filters with equal priorities keep their add order, because List.sort is
     * stable.
     */
    private final int priority;

    private final ApplicationContext applicationContext;

    public abstract void doFilter(LoginContext<T> loginContext);

    /**
     * Only marks the context, so the calling filter must still return; nothing here stops its
     * remaining code.
     */
    protected void fail(LoginContext<T> loginContext, String message) {
        loginContext.setFailed(true);
        loginContext.setMessage(message);
    }

    protected <B> B getBean(Class<B> type) {
        return applicationContext.getBean(type);
    }

    @SuppressWarnings("unchecked")
    protected RedisTemplate<Object, Object> redisTemplate() {
        // Looks the template up by bean name, so a bean named redisTemplate must exist and be a
        // RedisTemplate; the generic cast is unchecked.
        return applicationContext.getBean("redisTemplate", RedisTemplate.class);
    }

    /**
     * The strategy of the loaded user's tenant, or a default one when the tenant has none (or no
     * user is loaded yet).
     */
    protected <S extends Strategy> S loadStrategy(LoginContext<T> loginContext, Class<S> strategyClass) {
        S strategy = null;
        User user = loginContext.getUser();
        if (user != null && user.getTenantId() != null) {
            strategy = getBean(StrategyService.class)
                    .loadStrategiesMap(Collections.singleton(user.getTenantId()), strategyClass)
                    .get(user.getTenantId());
        }
        // The default comes from the no-argument constructor, so strategyClass needs one, and its
        // field defaults decide whether the strategy counts as enabled.
        return strategy != null ? strategy : BeanUtils.instantiateClass(strategyClass);
    }

    /**
     * Puts the account and its user into the context. Without a userId the account's first user
     * with status 1 is taken, else its first user.
     */
    protected void loadUser(LoginContext<T> loginContext, Account account, Long userId) {
        if (userId == null) {
            List<User> users = getBean(UserDao.class).findByAccountId(account.getAccountId());
            // Example: users with statuses [0, 1, 1] yield the second one, and [0, 2] yield the
            // first, since none has status 1.
            User found = users.stream()
                    .filter(u -> u.getStatus() != null && 1 == u.getStatus())
                    .findFirst()
                    .orElse(users.isEmpty() ? null : users.get(0));
            // Reached only when the account has no users at all.
            if (found == null) {
                fail(loginContext, "未找到用户实体(accountId:" + account.getAccountId() + ")");
                return;
            }
            userId = found.getId();
        }
        // The account is set only once a user id is known, so a failed lookup leaves the context's
        // account and user untouched.
        loginContext.setAccount(account);
        loginContext.setUser(getBean(UserService.class).findById(userId, 0));
    }

    /**
     * Loads the account and user of a two-factor ticket that waits for the given factor. The
     * check runs on the found ticket before the account is looked up; it fails the login itself
     * and answers false when the ticket doesn't pass.
     */
    protected void loadTicketUser(LoginContext<T> loginContext, String ticketId, String factor,
                                  Predicate<Map<Object, Object>> check) {
        Map<Object, Object> ticket = TwoFactorValidStrategyFilter.findTicket(redisTemplate(), ticketId, factor);
        if (ticket == null) {
            fail(loginContext, TwoFactorValidStrategyFilter.TICKET_INVALID_MESSAGE);
            return;
        }
        // A false check returns without calling fail, so the predicate must call fail itself;
        // otherwise the chain goes on with no account loaded.
        if (!check.test(ticket)) {
            return;
        }
        Account account = getBean(AccountDao.class).findById(TwoFactorValidStrategyFilter.idOf(ticket, TwoFactorValidStrategyFilter.ACCOUNT_ID)).orElse(null);
        if (account == null) {
            fail(loginContext, "无法找到账户");
            return;
        }
        // Taken from the ticket, so a second-step password failure is counted under the name the
        // ticket carries.
        loginContext.setLoginName((String) ticket.get(TwoFactorValidStrategyFilter.LOGIN_NAME));
        loadUser(loginContext, account, TwoFactorValidStrategyFilter.idOf(ticket, TwoFactorValidStrategyFilter.USER_ID));
    }
}
