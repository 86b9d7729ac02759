/*
 * Plain bean, not a JPA entity, carrying an account id, a tenant id and a password; @JsonIgnore
 * drops the password from JSON in both directions.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A password an account has had, as carried by the post-save event after the account's password
 * changed (PasswordHistoryService keeps the history).
 */
@Getter
@Setter
public class PasswordHistory {

    private Long accountId;
    private Long tenantId;
    /** the encrypted password */
    @JsonIgnore
    private String password;
}
