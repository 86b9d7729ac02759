/*
 * Body of the SMS endpoint; phone, code and msgId all go to the code check, and code is kept out
 * of toString.
 */
package com.calnelor.security.login.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Login by phone and the SMS code sent to it (msgId is what sending the code returned).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SmsLoginRequest extends LoginRequest {

    private String phone;

    @ToString.Exclude
    private String code;

    private String msgId;
}
