/*
 * Unchecked, so it needs no throws clause; when it leaves a Spring MVC handler, @ResponseStatus
 * sets the response status.
 */
package com.calnelor.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The current user may not perform the operation; answered with 403.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException(String message) {
        super(message);
    }
}
