/*
 * Lombok @Data bean returned by a password check. pwdCorrect is a primitive, so a fresh instance
 * reads as a wrong password until it is set.
 */
package com.calnelor.business.account.dto;

import com.calnelor.entity.Account;
import lombok.Data;

/**
 * The outcome of checking a password against an account: whether it was right, and the account
 * (its password and salt may have been renewed by the check).
 */
@Data
public class PasswordCheckResultDto {

    private boolean pwdCorrect;

    private Account account;
}
