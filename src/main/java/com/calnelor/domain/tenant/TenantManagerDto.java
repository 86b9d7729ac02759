/*
 * Joins a tenant's user with the account it logs in with. userId and userName describe the user,
 * and accountId, username, email and telPhone the account. All fields are in the List JSON view,
 * and the hand-written accessors make Jackson see username and userName as two distinct
 * properties.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The manager (administrator) of a tenant: the user and the account it logs in with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantManagerDto {

    @JsonView(View.List.class)
    private Long tenantId;

    @JsonView(View.List.class)
    private Long userId;

    /**
     * The user's name, as opposed to username, the account's login name.
     */
    @JsonView(View.List.class)
    private String userName;

    @JsonView(View.List.class)
    private Long accountId;

    /**
     * The account's login name, taken from the account and not from the user.
     */
    @JsonView(View.List.class)
    private String username;

    @JsonView(View.List.class)
    private String email;

    @JsonView(View.List.class)
    private String telPhone;

    // Written out: Lombok sees username and userName as one name and would make only one pair.
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
