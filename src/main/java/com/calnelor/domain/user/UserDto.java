/*
 * Read-only view of a user that code can use without knowing the entity class. O must be an OrgDto
 * of itself, while R and A only bound the role and account types.
 */
package com.calnelor.domain.user;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;

/**
 * A user as saving and binding see it; the user entity is one.
 *
 * @param <O> the user's org type
 * @param <R> the user's role type
 * @param <A> the user's account type
 */
public interface UserDto<O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> {

    Long getId();

    Long getTenantId();

    /**
     * The org codes (comma-separated) that limit which orgs the user is bound to.
     */
    String getModules();
}
