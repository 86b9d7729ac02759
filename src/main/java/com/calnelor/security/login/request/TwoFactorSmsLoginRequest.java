/*
 * Body of the second step after a password first step; the ticket names the pending first step,
 * and code is kept out of toString.
 */
package com.calnelor.security.login.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Second step of a two-factor login whose first step was a password login: the ticket that step
 * answered, and the SMS code it sent to the account's phone as the second factor.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TwoFactorSmsLoginRequest extends LoginRequest {

    private String ticket;

    @ToString.Exclude
    private String code;
}
