/*
 * Maps four POST endpoints, one per login request type, onto the same LoginService.login call,
 * then turns the returned context into one ResponseEntity shape. A ticket in the context takes
 * precedence over a token, because a login that stops for a second factor has no token. The paths
 * take an optional prefix and version from configuration; both placeholders have defaults, so the
 * mappings resolve with no properties set.
 */
package com.calnelor.security.login.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.login.service.LoginService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Hands HTTP logins to LoginService. A login answers its token (also written as a cookie). When
 * the account needs a second factor, it answers code TWO_FACTOR_REQUIRED with the ticket for the
 * second step as the result.
 */
@Controller
@AuthorizedDefinition(authentication = false)
public class LoginController {

    /**
     * Code of the answer whose result is a ticket, not a token; a client must check it before
     * treating the result as a token.
     */
    public static final String TWO_FACTOR_REQUIRED = "2";

    private final LoginService loginService;

    public LoginController(LoginService loginService) {
        this.loginService = loginService;
    }

    @ResponseBody
    @RequestMapping(name = "用户名密码登录", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login/password", method = RequestMethod.POST)
    public ResponseEntity<String> passwordLogin(@RequestBody PasswordLoginRequest loginRequest, HttpServletRequest request) {
        return answer(loginService.login(loginRequest, request));
    }

    @ResponseBody
    @RequestMapping(name = "短信验证码登录", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login/sms", method = RequestMethod.POST)
    public ResponseEntity<String> smsLogin(@RequestBody SmsLoginRequest loginRequest, HttpServletRequest request) {
        return answer(loginService.login(loginRequest, request));
    }

    @ResponseBody
    @RequestMapping(name = "两步认证密码登录", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login/two-factor/password", method = RequestMethod.POST)
    public ResponseEntity<String> twoFactorPasswordLogin(@RequestBody TwoFactorPasswordLoginRequest loginRequest, HttpServletRequest request) {
        return answer(loginService.login(loginRequest, request));
    }

    @ResponseBody
    @RequestMapping(name = "两步认证短信登录", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login/two-factor/sms", method = RequestMethod.POST)
    public ResponseEntity<String> twoFactorSmsLogin(@RequestBody TwoFactorSmsLoginRequest loginRequest, HttpServletRequest request) {
        return answer(loginService.login(loginRequest, request));
    }

    private ResponseEntity<String> answer(LoginContext<?> loginContext) {
        // Checked first because a context holding a ticket carries no token; the message passed
        // along may be null.
        if (loginContext.getTicket() != null) {
            return new ResponseEntity<>(TWO_FACTOR_REQUIRED, loginContext.getMessage(), loginContext.getTicket());
        }
        // On success the result is the token the chain stored in the context.
        ResponseEntity<String> response = ResponseEntity.ok(loginContext.getToken());
        // Only a non-null message, such as a password-expiry reminder, overrides the answer's
        // message; a null leaves the one from ok() in place.
        if (loginContext.getMessage() != null) {
            response.setMessage(loginContext.getMessage());
        }
        return response;
    }
}
