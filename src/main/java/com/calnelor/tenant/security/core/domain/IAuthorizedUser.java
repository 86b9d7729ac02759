/*
 * Read-only view of the logged-in user, which the interceptor takes from Redis and UserInfoHolder
 * hands out. Role is nested here so the token keeps a small copy of each role, and
 * isGradingManager derives a flag from those copies.
 */
package com.calnelor.tenant.security.core.domain;

import com.calnelor.constants.RoleTypeEnum;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The logged-in user of a request, as stored with its token.
 */
public interface IAuthorizedUser {

    /**
     * The user id.
     */
    Long getId();

    Long getAccountId();

    Long getTenantId();

    String getTenantCode();

    String getTenantName();

    String getUsername();

    String getModules();

    Set<Role> getRoles();

    boolean isAdmin();

    /**
     * True when the user holds a grading (hierarchy) role.
     */
    default boolean isGradingManager() {
        // A null role set or a null entry counts as no hierarchy role instead of failing. Calling
        // equals on the enum's type also keeps a null role type from throwing.
        return getRoles() != null && getRoles().stream()
                .anyMatch(role -> role != null && RoleTypeEnum.HIERARCHY.getType().equals(role.getType()));
    }

    /**
     * A role of the user, as much of it as the token keeps.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class Role implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long id;
        private String code;
        private String name;
        /**
         * The role type (RoleTypeEnum values).
         */
        private Integer type;
    }
}
