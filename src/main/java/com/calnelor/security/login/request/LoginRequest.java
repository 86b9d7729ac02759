package com.calnelor.security.login.request;

/**
 * Base of the login requests a login chain runs on.
 */
public abstract class LoginRequest {
}
