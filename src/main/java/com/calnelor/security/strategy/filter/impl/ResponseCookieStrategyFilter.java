/*
 * Adds the login token as a cookie to the current request's response. A browser then sends it back
 * on later requests, and the authorization interceptor reads it there when no token header is
 * given. Nothing is written outside a servlet request, without a response, or when the context
 * holds no token.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Writes the token as an HttpOnly cookie on the current response. The cookie is set for the
 * login's host when that differs from the host the request came to (a proxy naming it).
 */
@SuperBuilder
public class ResponseCookieStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // RequestContextHolder only yields ServletRequestAttributes on a thread bound to a servlet
        // request, and without them there is no response to write to.
        if (!(attributes instanceof ServletRequestAttributes) || loginContext.getToken() == null) {
            return;
        }
        ServletRequestAttributes servletAttributes = (ServletRequestAttributes) attributes;
        HttpServletResponse response = servletAttributes.getResponse();
        if (response == null) {
            return;
        }
        Cookie cookie = new Cookie(GenerateTokenStrategyFilter.TOKEN_NAME, loginContext.getToken());
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        // A cookie's max age is in seconds, so the token lifetime in minutes is multiplied by 60.
        cookie.setMaxAge(GenerateTokenStrategyFilter.TOKEN_TIMEOUT_MINUTES * 60);
        // Strips a port, so "h:8443" becomes "h". A null host stays null and is then skipped by
        // the blank check.
        String host = StringUtils.substringBefore(loginContext.getHost(), ":");
        if (StringUtils.isNotBlank(host) && !host.equalsIgnoreCase(servletAttributes.getRequest().getServerName())) {
            cookie.setDomain(host);
        }
        response.addCookie(cookie);
    }
}
