/*
 * Starts a login for password, SMS and two-factor requests. Each entry point derives a host name
 * from the servlet request headers, wraps the request and host in a new LoginContext, and hands a
 * fresh StrategyFilterChain holding that context to a chain builder. The builders register a fixed
 * series of strategy filters, each given the Spring ApplicationContext captured through
 * ApplicationContextAware, then run them and return the same context the filters worked on. The
 * only shared state is that ApplicationContext, so Spring must have injected it before any login
 * call; everything else is created per call.
 */
package com.calnelor.security.login.service;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilterChain;
import com.calnelor.security.strategy.filter.impl.FailTimesPredicationStrategyFilter;
import com.calnelor.security.strategy.filter.impl.GenerateTokenStrategyFilter;
import com.calnelor.security.strategy.filter.impl.LoadUserByPasswordStrategyFilter;
import com.calnelor.security.strategy.filter.impl.LoadUserBySmsStrategyFilter;
import com.calnelor.security.strategy.filter.impl.PasswordExpiredStrategyFilter;
import com.calnelor.security.strategy.filter.impl.PasswordValidationStrategyFilter;
import com.calnelor.security.strategy.filter.impl.PostLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.ResponseCookieStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorPasswordLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorSmsLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorValidStrategyFilter;
import com.calnelor.security.strategy.filter.impl.UpdateLoginTimeStrategyFilter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class LoginService implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(LoginService.class);

    /**
     * Header name that parseHost reads before any proxy header; its value wins whenever the header
     * is present.
     */
    public static final String TOKEN_COOKIE_HOST = "token-cookie-host";

    /**
     * Set once by Spring through setApplicationContext and passed into every filter the chain
     * builders create; it stays null until then.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Password entry point: the username becomes the context's loginName, and the full
     * twelve-filter chain runs, including the two-factor loaders and the two-factor check.
     */
    public LoginContext<PasswordLoginRequest> login(PasswordLoginRequest loginRequest, HttpServletRequest request) {

        String host = parseHost(request);

        // A new context per call keeps each login's state apart; the chain carries this same
        // instance, and doStrategyFilterChain hands it back once the filters have run.
        LoginContext<PasswordLoginRequest> loginContext = LoginContext.<PasswordLoginRequest>builder()
                .loginRequest(loginRequest)
                .loginName(loginRequest.getUsername())
                .host(host)
                .build();

        StrategyFilterChain<PasswordLoginRequest> filterChain = StrategyFilterChain.<PasswordLoginRequest>builder()
                .loginContext(loginContext)
                .build();

        return doStrategyFilterChain(filterChain);
    }

    /**
     * SMS request through the general chain: the phone number serves as loginName, and the same
     * twelve filters run as on the password path.
     */
    public LoginContext<SmsLoginRequest> login(SmsLoginRequest loginRequest, HttpServletRequest request) {

        String host = parseHost(request);

        LoginContext<SmsLoginRequest> loginContext = LoginContext.<SmsLoginRequest>builder()
                .loginRequest(loginRequest)
                .loginName(loginRequest.getPhone())
                .host(host)
                .build();

        StrategyFilterChain<SmsLoginRequest> filterChain = StrategyFilterChain.<SmsLoginRequest>builder()
                .loginContext(loginContext)
                .build();

        return doStrategyFilterChain(filterChain);
    }

    /**
     * Builds the same context as the SMS overload above but runs the shorter nine-filter chain,
     * which leaves out the two-factor loaders and the two-factor check.
     */
    public LoginContext<SmsLoginRequest> smsLogin(SmsLoginRequest loginRequest, HttpServletRequest request) {
        String host = parseHost(request);

        LoginContext<SmsLoginRequest> loginContext = LoginContext.<SmsLoginRequest>builder()
                .loginRequest(loginRequest)
                .loginName(loginRequest.getPhone())
                .host(host)
                .build();

        StrategyFilterChain<SmsLoginRequest> filterChain = StrategyFilterChain.<SmsLoginRequest>builder()
                .loginContext(loginContext)
                .build();

        return doSmsStrategyFilterChain(filterChain);
    }

    /**
     * Two-factor password entry point; unlike the password and SMS paths, no loginName is passed
     * to the context builder, only the request and the host.
     */
    public LoginContext<TwoFactorPasswordLoginRequest> login(TwoFactorPasswordLoginRequest loginRequest, HttpServletRequest request) {

        String host = parseHost(request);

        LoginContext<TwoFactorPasswordLoginRequest> loginContext = LoginContext.<TwoFactorPasswordLoginRequest>builder()
                .loginRequest(loginRequest)
                .host(host)
                .build();

        StrategyFilterChain<TwoFactorPasswordLoginRequest> filterChain = StrategyFilterChain.<TwoFactorPasswordLoginRequest>builder()
                .loginContext(loginContext)
                .build();

        return doStrategyFilterChain(filterChain);
    }

    /**
     * Two-factor SMS entry point; as with the two-factor password path, only the request and host
     * go into the context before the twelve-filter chain runs.
     */
    public LoginContext<TwoFactorSmsLoginRequest> login(TwoFactorSmsLoginRequest loginRequest, HttpServletRequest request) {

        String host = parseHost(request);

        LoginContext<TwoFactorSmsLoginRequest> loginContext = LoginContext.<TwoFactorSmsLoginRequest>builder()
                .loginRequest(loginRequest)
                .host(host)
                .build();

        StrategyFilterChain<TwoFactorSmsLoginRequest> filterChain = StrategyFilterChain.<TwoFactorSmsLoginRequest>builder()
                .loginContext(loginContext)
                .build();

        return doStrategyFilterChain(filterChain);
    }

    /**
     * Resolves the host by falling through sources in a fixed order: the token-cookie-host header,
     * then X-Forwarded-Host, then the host part of X-Forwarded-For, and finally the Host header
     * or, if that is absent, the server name. Only null falls through to the next source; a header
     * that is present but blank is returned unchanged. For example, with only X-Forwarded-Host
     * set, the second check returns its value and the X-Forwarded-For branch is never reached.
     */
    private String parseHost(HttpServletRequest request) {

        String host = request.getHeader(TOKEN_COOKIE_HOST);
        // Each source consulted is logged at info level with its header name, null results
        // included, which shows in the log which step produced the host.
        log.info("{} : {}", TOKEN_COOKIE_HOST, host);

        if (host == null) {
            host = request.getHeader("X-Forwarded-Host");
            log.info("{} : {}", "X-Forwarded-Host", host);
        }

        if (host == null) {
            String originRequest = request.getHeader("X-Forwarded-For");
            log.info("{} : {}", "X-Forwarded-For", originRequest);
            // X-Forwarded-For is parsed as a URI string and only its host component is kept;
            // getHost() can be null when the string has no host part. In the else branch,
            // StringUtils.defaultString falls back to getServerName() only when the Host header is
            // missing.
            if (originRequest != null)
                host = UriComponentsBuilder.fromUriString(originRequest).build().getHost();
            else
                host = StringUtils.defaultString(request.getHeader("Host"), request.getServerName());
        }

        return host;
    }

    /**
     * <pre>
     * 登录策略链
     * 1. 最基础的装载用户信息策略                :LoadUserByPasswordStrategyFilter
     * 2. 短信装载用户信息策略                  : LoadUserBySmsStrategyFilter
     * 3. 用户名密码两步认证装载用户信息策略      : TwoFactorPasswordLoadUserStrategyFilter
     * 4. 短信两步认证装载用户信息策略           : TwoFactorSmsLoadUserStrategyFilter
     * 5. 检测用户是否已经输错多次策略            : FailTimesPredicationStrategyFilter
     * 6. 用户名密码认证策略                   :       PasswordValidationStrategyFilter
     * 7. 用户信息装载完毕后策略                : PostLoadUserStrategyFilter
     * 8. 密码过期检测策略                     :        PasswordExpiredStrategyFilter
     * 9. 两步认证策略                        : TwoFactorValidStrategyFilter
     * 10.生成token策略                      :    GenerateTokenStrategyFilter
     * 11.输出token到cookie中                :    ResponseCookieStrategyFilter
     * 12.更新登录时间                        : UpdateLoginTimeStrategyFilter
     * </pre>
     */
    private <T extends LoginRequest> LoginContext<T> doStrategyFilterChain(StrategyFilterChain<T> filterChain) {
        // Filters are added with priorities 1 to 12 in ascending order, so insertion order and
        // priority order agree; every filter is registered whatever the request type, and each
        // receives the same ApplicationContext.
        filterChain.addFilter(LoadUserByPasswordStrategyFilter.<T>builder()
                .priority(1)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(LoadUserBySmsStrategyFilter.<T>builder()
                .priority(2)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(TwoFactorPasswordLoadUserStrategyFilter.<T>builder()
                .priority(3)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(TwoFactorSmsLoadUserStrategyFilter.<T>builder()
                .priority(4)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(FailTimesPredicationStrategyFilter.<T>builder()
                .priority(5)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PasswordValidationStrategyFilter.<T>builder()
                .priority(6)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PostLoadUserStrategyFilter.<T>builder()
                .priority(7)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PasswordExpiredStrategyFilter.<T>builder()
                .priority(8)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(TwoFactorValidStrategyFilter.<T>builder()
                .priority(9)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(GenerateTokenStrategyFilter.<T>builder()
                .priority(10)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(ResponseCookieStrategyFilter.<T>builder()
                .priority(11)
                .applicationContext(applicationContext)
                .build());
        // The last filter is held in a local before being added, but it is built and registered
        // like the others, here with priority 12.
        UpdateLoginTimeStrategyFilter updateLoginTimeStrategyFilter = UpdateLoginTimeStrategyFilter.<T>builder()
                .priority(12)
                .applicationContext(applicationContext)
                .build();
        filterChain.addFilter(updateLoginTimeStrategyFilter);

        // Runs the registered filters against the chain's context, then returns that context,
        // which the filters have worked on.
        filterChain.doFilters();
        return filterChain.getLoginContext();
    }

    /**
     * <pre>
     * 短信登录
     * 策略链
     * 1. 最基础的装载用户信息策略                :LoadUserByPasswordStrategyFilter
     * 2. 短信装载用户信息策略                  : LoadUserBySmsStrategyFilter
     * 3. 检测用户是否已经输错多次策略            : FailTimesPredicationStrategyFilter
     * 4. 用户名密码认证策略                   :       PasswordValidationStrategyFilter
     * 5. 用户信息装载完毕后策略                : PostLoadUserStrategyFilter
     * 6. 密码过期检测策略                     :        PasswordExpiredStrategyFilter
     * 7. 生成token策略                      :    GenerateTokenStrategyFilter
     * 8. 输出token到cookie中                :    ResponseCookieStrategyFilter
     * 9. 更新登录时间                        : UpdateLoginTimeStrategyFilter
     * </pre>
     */
    private <T extends LoginRequest> LoginContext<T> doSmsStrategyFilterChain(StrategyFilterChain<T> filterChain) {
        // Priorities restart at 1 and run to 9 in insertion order; compared with
        // doStrategyFilterChain, neither two-factor loader nor TwoFactorValidStrategyFilter is
        // added, so no two-factor step runs on this path.
        filterChain.addFilter(LoadUserByPasswordStrategyFilter.<T>builder()
                .priority(1)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(LoadUserBySmsStrategyFilter.<T>builder()
                .priority(2)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(FailTimesPredicationStrategyFilter.<T>builder()
                .priority(3)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PasswordValidationStrategyFilter.<T>builder()
                .priority(4)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PostLoadUserStrategyFilter.<T>builder()
                .priority(5)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(PasswordExpiredStrategyFilter.<T>builder()
                .priority(6)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(GenerateTokenStrategyFilter.<T>builder()
                .priority(7)
                .applicationContext(applicationContext)
                .build());
        filterChain.addFilter(ResponseCookieStrategyFilter.<T>builder()
                .priority(8)
                .applicationContext(applicationContext)
                .build());
        // As in the longer chain, the update-login-time filter is added last, here at priority 9.
        UpdateLoginTimeStrategyFilter updateLoginTimeStrategyFilter = UpdateLoginTimeStrategyFilter.<T>builder()
                .priority(9)
                .applicationContext(applicationContext)
                .build();
        filterChain.addFilter(updateLoginTimeStrategyFilter);

        // Runs the nine filters and returns the chain's context, the same object smsLogin built.
        filterChain.doFilters();
        return filterChain.getLoginContext();
    }
}
