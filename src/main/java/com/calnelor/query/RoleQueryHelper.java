/*
 * Builds Role Specifications. A private factory, whose flag picks between a contains and an exact
 * match on the role name, serves both the list and the single lookup. The role-user relation
 * serves two purposes: it filters roles by user and org through a subquery, and it has its own
 * Specification for reading the relation rows directly. tupleMapper gives the row mapper used for
 * tuple queries of roles.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleModel;
import com.calnelor.dao.TupleQueries;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.Tuple;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.function.Function;

/**
 * Specifications of role lookups. tenantId 0 stands for any tenant. userId, orgId and orgIds keep
 * the roles held (role-user relations) by that user, in those orgs.
 */
public final class RoleQueryHelper {

    private RoleQueryHelper() {
    }

    /**
     * Role name contains the query's roleName.
     */
    public static Specification<Role> querySpecification(RoleModel.Request.Query query) {
        return specification(query, true);
    }

    /**
     * Role name equals the query's roleName.
     */
    public static Specification<Role> queryOneSpecification(RoleModel.Request.Query query) {
        return specification(query, false);
    }

    /**
     * Maps a tuple of the query's attributes (each under its own name) onto a new Role.
     */
    public static Function<Tuple, Role> tupleMapper(RoleModel.Request.Query query) {
        return TupleQueries.mapper(Role.class);
    }

    /**
     * Each null argument is skipped, so passing only roleId returns every holder of that role
     * across tenants. Passing no argument returns all relations.
     */
    public static Specification<RoleUserRel> queryRoleUserRelSpecification(Long tenantId, Long roleId, Long userId) {
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("tenantId"), tenantId)
                .equal(root.get("roleId"), roleId)
                .equal(root.get("userId"), userId)
                .toPredicate();
    }

    private static Specification<Role> specification(RoleModel.Request.Query query, boolean nameLike) {
        return (root, criteriaQuery, builder) -> {
            // Both id and ids feed the id column, so giving both keeps only an id that is also in
            // the list.
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("id"), query.getId())
                    .in(root.get("id"), query.getIds())
                    .equal(root.get("code"), query.getRoleCode())
                    .equal(root.get("type"), query.getType())
                    .equal(root.get("status"), query.getStatus())
                    .equal(root.get("fromRoleId"), query.getFromRoleId());
            // A tenantId of 0 is skipped exactly like null, so 0 returns roles of every tenant and
            // 5 returns only tenant 5. The plain equal would otherwise compare with 0.
            if (query.getTenantId() != null && query.getTenantId() != 0L) {
                predicates.equal(root.get("tenantId"), query.getTenantId());
            }
            // The list lookup searches by fragment, while the single lookup needs the exact name
            // so that a partial name cannot match.
            if (nameLike) {
                predicates.like(root.get("name"), query.getRoleName());
            } else {
                predicates.equal(root.get("name"), query.getRoleName());
            }
            boolean byOrgs = query.getOrgIds() != null && !query.getOrgIds().isEmpty();
            // userId, orgId and orgIds share one subquery and must hold on the same relation row.
            // userId 7 with orgId 3 keeps roles that user 7 holds in org 3, not roles user 7 holds
            // anywhere.
            if (query.getUserId() != null || query.getOrgId() != null || byOrgs) {
                Subquery<Long> roleIds = criteriaQuery.subquery(Long.class);
                Root<RoleUserRel> rel = roleIds.from(RoleUserRel.class);
                roleIds.select(rel.get("roleId")).where(new QueryPredicates(builder)
                        .equal(rel.get("userId"), query.getUserId())
                        .equal(rel.get("orgId"), query.getOrgId())
                        .in(rel.get("orgId"), query.getOrgIds())
                        .toPredicate());
                predicates.add(root.get("id").in(roleIds));
            }
            return predicates.toPredicate();
        };
    }
}
