/*
 * ThreadLocal holder of the logged-in user, readable anywhere on the request's thread without
 * passing the user along. get suits code that works with or without a login, and currentUser suits
 * code that needs one.
 */
package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The current request's user, per thread. The authorization interceptor puts it in and clears it
 * when the request ends.
 */
public final class UserInfoHolder {

    private static final ThreadLocal<IAuthorizedUser> HOLDER = new ThreadLocal<>();

    private UserInfoHolder() {
    }

    /**
     * The current user, or null when there is none.
     */
    public static IAuthorizedUser get() {
        return HOLDER.get();
    }

    /**
     * The current user; without one the request is answered 401.
     */
    public static IAuthorizedUser currentUser() {
        IAuthorizedUser user = HOLDER.get();
        if (user == null) {
            // ResponseStatusException lets Spring MVC answer 401 with this reason instead of
            // treating it as a server error.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "未登录或登录已失效");
        }
        return user;
    }

    public static void put(IAuthorizedUser user) {
        HOLDER.set(user);
    }

    public static void clear() {
        HOLDER.remove();
    }
}
