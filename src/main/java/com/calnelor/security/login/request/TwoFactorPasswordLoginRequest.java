/*
 * Body of the second step after an SMS first step; the ticket names the pending first step, and
 * password is kept out of toString.
 */
package com.calnelor.security.login.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Second step of a two-factor login whose first step was an SMS login: the ticket that step
 * answered, and the account's password as the second factor.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TwoFactorPasswordLoginRequest extends LoginRequest {

    private String ticket;

    @ToString.Exclude
    private String password;
}
