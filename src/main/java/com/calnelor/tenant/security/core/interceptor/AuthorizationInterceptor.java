/*
 * Spring MVC interceptor that runs before each handler. It looks up the request's token in Redis
 * and refuses with 401 a handler that needs a login when no user is found. Otherwise it fills
 * UserInfoHolder and ClientInfoHolder for the rest of the request. afterCompletion empties both
 * holders, which matters because servlet threads are reused. The token name and Redis key prefix
 * come from GenerateTokenStrategyFilter, which uses them at login.
 */
package com.calnelor.tenant.security.core.interceptor;

import com.calnelor.security.strategy.filter.impl.GenerateTokenStrategyFilter;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.WebUtils;

/**
 * Turns the request's login token (header, else cookie) into the current user and the client
 * header into the current client id, and clears both when the request ends. A handler method
 * needs a valid token unless it or its class says @AuthorizedDefinition(authentication = false).
 */
@Component
public class AuthorizationInterceptor implements HandlerInterceptor {

    public static final String CLIENT_ID_HEADER = "x-client-id";

    /**
     * A raw type, so values come back as Object and are checked with instanceof before use.
     */
    private final RedisTemplate redisTemplate;

    public AuthorizationInterceptor(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        IAuthorizedUser user = findUser(request);
        // A handler open to anonymous requests still gets the user when a valid token is sent, and
        // an unknown token is treated like none.
        if (user == null && authenticationRequired(handler)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "未登录或登录已失效");
            // Spring calls afterCompletion only for interceptors whose preHandle returned true, so
            // nothing may be put into the holders before this return.
            return false;
        }
        if (user != null) {
            UserInfoHolder.put(user);
        }
        String clientId = request.getHeader(CLIENT_ID_HEADER);
        if (StringUtils.isNotBlank(clientId)) {
            ClientInfoHolder.put(clientId);
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Runs even when the handler threw, so a pooled thread does not hand this user or client
        // id to the next request.
        UserInfoHolder.clear();
        ClientInfoHolder.clear();
    }

    private IAuthorizedUser findUser(HttpServletRequest request) {
        // A header token wins. The cookie is read only when the header is missing or blank, as for
        // browser requests carrying the cookie written at login.
        String token = request.getHeader(GenerateTokenStrategyFilter.TOKEN_NAME);
        if (StringUtils.isBlank(token)) {
            Cookie cookie = WebUtils.getCookie(request, GenerateTokenStrategyFilter.TOKEN_NAME);
            token = cookie != null ? cookie.getValue() : null;
        }
        if (StringUtils.isBlank(token)) {
            return null;
        }
        Object value = redisTemplate.opsForValue().get(GenerateTokenStrategyFilter.TOKEN_PREFIX + token);
        // A missing or expired key yields null, and a stored value of another type is ignored
        // rather than cast.
        return value instanceof IAuthorizedUser ? (IAuthorizedUser) value : null;
    }

    private boolean authenticationRequired(Object handler) {
        // Requests not mapped to a controller method, such as static resources, need no token.
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        // Looked up on the method first, so a method's setting overrides its class's in either
        // direction.
        AuthorizedDefinition definition = handlerMethod.getMethodAnnotation(AuthorizedDefinition.class);
        if (definition == null) {
            // findMergedAnnotation also searches superclasses, interfaces and meta-annotations of
            // the controller type.
            definition = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), AuthorizedDefinition.class);
        }
        return definition == null || definition.authentication();
    }
}
