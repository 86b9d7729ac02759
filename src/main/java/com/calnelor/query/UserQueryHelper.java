/*
 * Builds User Specifications. A private factory, whose flag picks a contains or an exact match on
 * userName, serves both the list and the single lookup. Filters that reach other tables add id-in
 * subqueries: accounts through Account, orgs and org paths through OrgUserRel and OrgStruct, and
 * roles through RoleUserRel. All parts are and-joined, so each extra filter narrows the result.
 */
package com.calnelor.query;

import com.calnelor.api.model.UserModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Specifications of user lookups. accountName matches the account's username, e-mail or phone;
 * orgId and roleId keep the users bound to that org or holding that role; filterOrgParentIds keeps
 * the users bound to an org under any of the paths (and, with includeIndependents, the users bound
 * to no org at all).
 */
public final class UserQueryHelper {

    private UserQueryHelper() {
    }

    /**
     * User name contains the query's userName.
     */
    public static Specification<User> querySpecification(UserModel.Request.Query query) {
        return specification(query, true);
    }

    /**
     * User name equals the query's userName.
     */
    public static Specification<User> queryOneSpecification(UserModel.Request.Query query) {
        return specification(query, false);
    }

    /**
     * accountId and accountIds both feed the accountId column, so giving both keeps only an id
     * that is also in the list.
     */
    private static Specification<User> specification(UserModel.Request.Query query, boolean nameLike) {
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("id"), query.getUserId())
                    .equal(root.get("tenantId"), query.getTenantId())
                    .equal(root.get("accountId"), query.getAccountId())
                    .in(root.get("accountId"), query.getAccountIds())
                    .equal(root.get("userCode"), query.getUserCode())
                    .equal(root.get("status"), query.getStatus());
            if (nameLike) {
                predicates.like(root.get("userName"), query.getUserName());
            } else {
                predicates.equal(root.get("userName"), query.getUserName());
            }
            // The account name is compared exactly with the username, e-mail and phone of each
            // account. A user is kept when its accountId is one of the accounts found.
            if (StringUtils.isNotBlank(query.getAccountName())) {
                Subquery<Long> accountIds = criteriaQuery.subquery(Long.class);
                Root<Account> account = accountIds.from(Account.class);
                accountIds.select(account.get("accountId")).where(builder.or(
                        builder.equal(account.get("username"), query.getAccountName()),
                        builder.equal(account.get("email"), query.getAccountName()),
                        builder.equal(account.get("telPhone"), query.getAccountName())));
                predicates.add(root.get("accountId").in(accountIds));
            }
            // Users with several org bindings pass if any one of them is the given org.
            if (query.getOrgId() != null) {
                Subquery<Long> userIds = criteriaQuery.subquery(Long.class);
                Root<OrgUserRel> rel = userIds.from(OrgUserRel.class);
                userIds.select(rel.get("userId")).where(builder.equal(rel.get("orgStructId"), query.getOrgId()));
                predicates.add(root.get("id").in(userIds));
            }
            // Only users with a RoleUserRel row for the role pass; the tenant or org of that row
            // is not checked.
            if (query.getRoleId() != null) {
                Subquery<Long> userIds = criteriaQuery.subquery(Long.class);
                Root<RoleUserRel> rel = userIds.from(RoleUserRel.class);
                userIds.select(rel.get("userId")).where(builder.equal(rel.get("roleId"), query.getRoleId()));
                predicates.add(root.get("id").in(userIds));
            }
            if (query.getFilterOrgParentIds() != null && !query.getFilterOrgParentIds().isEmpty()) {
                Subquery<Long> boundUserIds = criteriaQuery.subquery(Long.class);
                Root<OrgUserRel> rel = boundUserIds.from(OrgUserRel.class);
                Root<OrgStruct> org = boundUserIds.from(OrgStruct.class);
                // Each relation row is joined to its org through orgStructId, and the org's
                // parentIds must start with one of the paths. Paths "a" and "b" keep users bound
                // to any org under either.
                boundUserIds.select(rel.get("userId")).where(
                        builder.equal(org.get("orgId"), rel.get("orgStructId")),
                        builder.or(query.getFilterOrgParentIds().stream()
                                .map(parentIds -> builder.like(org.get("parentIds"), parentIds + "%"))
                                .toArray(Predicate[]::new)));
                // The path filter is kept as a separate predicate so that it can be or-joined with
                // the independents check below.
                Predicate underPaths = root.get("id").in(boundUserIds);
                if (query.isIncludeIndependents()) {
                    Subquery<Long> anyRel = criteriaQuery.subquery(Long.class);
                    Root<OrgUserRel> independent = anyRel.from(OrgUserRel.class);
                    // This correlated subquery looks for any relation row of the outer user. The
                    // not exists therefore holds only for users bound to no org, and those users
                    // are added to the users under the paths.
                    anyRel.select(independent.get("id")).where(builder.equal(independent.get("userId"), root.get("id")));
                    predicates.add(builder.or(underPaths, builder.not(builder.exists(anyRel))));
                } else {
                    predicates.add(underPaths);
                }
            }
            return predicates.toPredicate();
        };
    }
}
