/*
 * Concrete user stored in Redis under its token. Serializable and the no-argument constructor let
 * it be written and rebuilt with Java serialization. Lombok's @Data supplies the getters that
 * IAuthorizedUser declares.
 */
package com.calnelor.tenant.security.core.domain;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The authorized user kept in Redis under its login token.
 */
@Data
@NoArgsConstructor
public class AuthorizedUser implements IAuthorizedUser, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long accountId;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private String username;
    private String modules;
    private Set<Role> roles;
    private boolean admin;
}
