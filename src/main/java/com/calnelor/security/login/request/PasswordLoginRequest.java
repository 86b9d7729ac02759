/*
 * Body of the password endpoint; password is kept out of the generated toString.
 */
package com.calnelor.security.login.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Login by user name (username, e-mail or phone) and password.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PasswordLoginRequest extends LoginRequest {

    private String username;

    @ToString.Exclude
    private String password;
}
