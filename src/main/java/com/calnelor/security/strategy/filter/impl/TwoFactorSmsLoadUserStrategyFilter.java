/*
 * Handles the second login step whose ticket waits for an SMS code; other request types pass
 * through. The check given to loadTicketUser reads the phone and message id that the first step
 * stored in the ticket. It then asks MessageService whether the entered code belongs to that
 * message.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.message.service.MessageService;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

import lombok.experimental.SuperBuilder;

/**
 * Second step with an SMS code: checks the code the first step sent to the account's phone, then
 * loads the account and user of the ticket.
 */
@SuperBuilder
public class TwoFactorSmsLoadUserStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        if (!(loginContext.getLoginRequest() instanceof TwoFactorSmsLoginRequest)) {
            return;
        }
        TwoFactorSmsLoginRequest request = (TwoFactorSmsLoginRequest) loginContext.getLoginRequest();
        // On a wrong code the login is failed here and false is returned to loadTicketUser; true
        // lets it go on.
        loadTicketUser(loginContext, request.getTicket(), TwoFactorValidStrategyFilter.FACTOR_SMS, ticket -> {
            String phone = (String) ticket.get(TwoFactorValidStrategyFilter.PHONE);
            String msgId = (String) ticket.get(TwoFactorValidStrategyFilter.MSG_ID);
            if (!getBean(MessageService.class).checkAuthSmsCode(request.getCode(), phone, msgId)) {
                fail(loginContext, "验证码错误");
                return false;
            }
            return true;
        });
    }
}
