/*
 * Loads the user for a second login step whose ticket waits for a password; other request types
 * pass through. loadTicketUser, inherited from StrategyFilter, takes the ticket id, the factor the
 * ticket must be waiting for, and a check on the ticket's data, and this step's check accepts
 * every ticket.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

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
        // FACTOR_PASSWORD is what TwoFactorValidStrategyFilter stores after an SMS first step, so
        // only such tickets match here.
        loadTicketUser(loginContext, request.getTicket(), TwoFactorValidStrategyFilter.FACTOR_PASSWORD, ticket -> true);
    }
}
