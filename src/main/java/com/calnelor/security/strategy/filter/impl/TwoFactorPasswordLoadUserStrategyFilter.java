package com.calnelor.security.strategy.filter.impl;

import com.calnelor.dao.AccountDao;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

import java.util.Map;

import lombok.experimental.SuperBuilder;

/**
 * Second step with a password: loads the account and user of the first step's ticket. The
 * password itself is checked by PasswordValidationStrategyFilter.
 */
@SuperBuilder
public class TwoFactorPasswordLoadUserStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        if (!(loginContext.getLoginRequest() instanceof TwoFactorPasswordLoginRequest)) {
            return;
        }
        TwoFactorPasswordLoginRequest request = (TwoFactorPasswordLoginRequest) loginContext.getLoginRequest();
        Map<Object, Object> ticket = TwoFactorValidStrategyFilter.findTicket(redisTemplate(), request.getTicket(), TwoFactorValidStrategyFilter.FACTOR_PASSWORD);
        if (ticket == null) {
            fail(loginContext, TwoFactorValidStrategyFilter.TICKET_INVALID_MESSAGE);
            return;
        }
        Account account = getBean(AccountDao.class).findById(TwoFactorValidStrategyFilter.idOf(ticket, TwoFactorValidStrategyFilter.ACCOUNT_ID)).orElse(null);
        if (account == null) {
            fail(loginContext, "无法找到账户");
            return;
        }
        loginContext.setLoginName((String) ticket.get(TwoFactorValidStrategyFilter.LOGIN_NAME));
        loadUser(loginContext, account, TwoFactorValidStrategyFilter.idOf(ticket, TwoFactorValidStrategyFilter.USER_ID));
    }
}
