/*
 * Tells apart the two kinds of login name an account can have.
 */
package com.calnelor.domain.account;

/**
 * How an account logs in: by phone or e-mail, or by another login name.
 */
public enum AccountType {
    PHONE_EMAIL,
    OTHER
}
