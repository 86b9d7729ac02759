/*
 * Mutable state passed through every filter of one login: filters read the request and earlier
 * results, write account, user, token or ticket, and report refusal through failed plus message.
 */
package com.calnelor.security.login.context;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.request.LoginRequest;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * What a login chain works on: the request, and what its filters find and make on the way.
 */
@Getter
@Setter
@Builder
public class LoginContext<T extends LoginRequest> {

    private T loginRequest;

    /**
     * The name the login is made under (user name or phone); fail counts are kept under it.
     */
    private String loginName;

    /**
     * The host the login cookie is written for.
     */
    private String host;

    private Account account;

    private User user;

    private String token;

    /**
     * Set when the login needs a second factor: the ticket for the second step. The chain ends
     * there without a token.
     */
    private String ticket;

    private boolean failed;

    /**
     * Also carries notes that do not fail the login, such as a password-expiry reminder, which the
     * controller copies into a successful answer.
     */
    private String message;
}
