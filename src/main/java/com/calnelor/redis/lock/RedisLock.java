/*
 * Declares a runtime method marker whose two attributes are read by an around-advice to build one
 * Redis lock key per call.
 */
package com.calnelor.redis.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated method under a Redis lock named lockPrefix + the evaluated key (see
 * RedisLockAspect). A call that finds the lock held fails with IllegalArgumentException.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisLock {

    /**
     * Joined to the evaluated key with no separator, so a prefix such as "order:" must carry its
     * own delimiter.
     */
    String lockPrefix();

    /**
     * SpEL over the call: each parameter is a variable by its name ("#model.userName"), and the
     * first argument is the root object, so a plain property name ("userName") reads it.
     */
    String key();
}
