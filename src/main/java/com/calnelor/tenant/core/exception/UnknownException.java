/*
 * Unchecked, so callers need no throws clause; it carries only a message and no cause.
 */
package com.calnelor.tenant.core.exception;

/**
 * A failure without a more specific kind (bad export request, failed upload, unknown type).
 */
public class UnknownException extends RuntimeException {

    public UnknownException(String message) {
        super(message);
    }
}
