/*
 * Hooks the authorization interceptor into Spring MVC for every path except /error. Without the
 * exclusion, the error dispatch that follows sendError(401) would be checked again and refused for
 * the same missing token.
 */
package com.calnelor.tenant.security.core.interceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the authorization interceptor; error pages stay open.
 */
@Configuration
public class AuthorizationWebMvcConfigurer implements WebMvcConfigurer {

    private final AuthorizationInterceptor authorizationInterceptor;

    public AuthorizationWebMvcConfigurer(AuthorizationInterceptor authorizationInterceptor) {
        this.authorizationInterceptor = authorizationInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(authorizationInterceptor).excludePathPatterns("/error");
    }
}
