/*
 * Runs for every login type once an account is loaded and never fails the login. It only writes a
 * message and may persist the change flag. An account with no last-update time, or a disabled
 * strategy, is left alone.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.PasswordExpiredStrategy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Password age: once the password is expireDays old the account must change it
 * (changePasswordFlag is set, as UserService.login does); within expireRemindDays before that the
 * login answers a reminder.
 */
@SuperBuilder
public class PasswordExpiredStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        PasswordExpiredStrategy strategy = loadStrategy(loginContext, PasswordExpiredStrategy.class);
        Account account = loginContext.getAccount();
        Date pwdLastUpdateTime = account.getPwdLastUpdateTime();
        if (!strategy.isEnabled() || pwdLastUpdateTime == null) {
            return;
        }
        int expireDays = ObjectUtils.defaultIfNull(strategy.getExpireDays(), PasswordExpiredStrategy.DEFAULT_EXPIRE_DAYS);
        int remindDays = ObjectUtils.defaultIfNull(strategy.getExpireRemindDays(), PasswordExpiredStrategy.DEFAULT_REMIND_DAYS);
        LocalDate expireDate = Instant.ofEpochMilli(pwdLastUpdateTime.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDate().plusDays(expireDays);
        // Counts calendar days in the server's zone. Example: with expireDays 90 the expiry date
        // is day 90. On day 85 daysLeft is 5, a reminder when remindDays is at least 5. On day 90
        // daysLeft is 0, which counts as expired.
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), expireDate);
        if (daysLeft <= 0) {
            // Saved only when the flag is not already true, so repeated logins do not write again;
            // the saved copy replaces the context's account.
            if (!Boolean.TRUE.equals(account.getChangePasswordFlag())) {
                account.setChangePasswordFlag(true);
                loginContext.setAccount(getBean(AccountService.class).saveAndFlush(account));
            }
            loginContext.setMessage("密码已过期，请修改密码");
        } else if (daysLeft <= remindDays) {
            loginContext.setMessage("密码将于" + daysLeft + "天后过期，请及时修改");
        }
    }
}
