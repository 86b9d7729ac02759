/*
 * Acts only on a first-step password request and fills the account and user that later filters
 * read. It fails on blank input, on no match, and on more than one account for the name. It then
 * loads the user and finally checks that the user's tenant allows password login.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.dao.AccountDao;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;
import com.calnelor.security.strategy.model.LoadUserByPasswordStrategy;

import java.util.List;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Password login: loads the account by its user name (username, e-mail or phone) and its user.
 */
@SuperBuilder
public class LoadUserByPasswordStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        if (!(loginContext.getLoginRequest() instanceof PasswordLoginRequest)) {
            return;
        }
        PasswordLoginRequest request = (PasswordLoginRequest) loginContext.getLoginRequest();
        if (StringUtils.isBlank(request.getUsername()) || StringUtils.isBlank(request.getPassword())) {
            fail(loginContext, "用户名和密码不能为空");
            return;
        }
        List<Account> accounts = getBean(AccountDao.class).findAllByLoginName(request.getUsername());
        if (accounts == null || accounts.isEmpty()) {
            // No match answers the same text as a wrong password.
            fail(loginContext, "用户名或密码错误");
            return;
        }
        if (accounts.size() > 1) {
            fail(loginContext, "用户数据错误，请联系管理员核对账号信息！");
            return;
        }
        loadUser(loginContext, accounts.get(0), null);
        if (loginContext.isFailed()) {
            return;
        }
        // The tenant check needs the loaded user, so it runs last; a tenant without its own
        // strategy is judged by the default instance.
        if (!loadStrategy(loginContext, LoadUserByPasswordStrategy.class).isEnabled()) {
            fail(loginContext, "该租户不支持用户名密码登录");
        }
    }
}
