/*
 * Read at runtime by the authorization interceptor. The interceptor looks on the handler method
 * first and falls back to the controller class. Without the annotation on either one, a token is
 * required.
 */
package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what an endpoint (method) or a controller (type) requires. authentication = false
 * opens it to requests without a login token; the method's declaration wins over the type's.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuthorizedDefinition {

    // Defaults to true, so adding the annotation only to list resources keeps the token check.
    boolean authentication() default true;

    /**
     * Resource codes the endpoint belongs to.
     */
    String[] resources() default {};
}
