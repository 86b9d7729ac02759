/*
 * Splits an authorized user's roles by type into sets of ids and packs them, with the admin flag,
 * into one triple.
 */
package com.calnelor.utils;

import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import org.apache.commons.lang3.tuple.Triple;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RoleUtils {

    private RoleUtils() {
    }

    /**
     * Left: whether the user is an admin; middle: the ids of the user's grading (hierarchy)
     * roles; right: the ids of the user's org roles. The sets are mutable.
     */
    public static Triple<Boolean, Set<Long>, Set<Long>> calcAdminAndGradingRoles(IAuthorizedUser authorizedUser) {
        // A null role set counts as empty and gives two empty sets; the user itself must not be
        // null.
        Set<IAuthorizedUser.Role> roles = authorizedUser.getRoles() == null ? Collections.emptySet() : authorizedUser.getRoles();
        Set<Long> gradingRoleIds = roleIdsOfType(roles, RoleTypeEnum.HIERARCHY);
        Set<Long> orgRoleIds = roleIdsOfType(roles, RoleTypeEnum.ORG);
        return Triple.of(authorizedUser.isAdmin(), gradingRoleIds, orgRoleIds);
    }

    private static Set<Long> roleIdsOfType(Set<IAuthorizedUser.Role> roles, RoleTypeEnum type) {
        // Null roles and roles with a null id are dropped. The type is compared with equals, so a
        // role of another type or with a null type is left out, and duplicate ids collapse into
        // one.
        return roles.stream()
                .filter(role -> role != null && type.getType().equals(role.getType()))
                .map(IAuthorizedUser.Role::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
