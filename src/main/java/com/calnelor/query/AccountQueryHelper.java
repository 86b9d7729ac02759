/*
 * Builds JPA Specifications for account lookups, each a lambda that creates a fresh
 * QueryPredicates for the current CriteriaBuilder, adds one condition per set field and returns
 * the combined predicate. The page query and-joins its filters, while the login query or-joins
 * them. The tenant-code variant reaches the Tenant table through a subquery on tenantId rather
 * than a join, so each account row still appears at most once.
 */
package com.calnelor.query;

import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Specifications of account lookups.
 */
public final class AccountQueryHelper {

    private AccountQueryHelper() {
    }

    /**
     * The account page filters: username, e-mail and phone contain the given values; status equals.
     */
    public static Specification<Account> querySpecification(AccountModel.Request.Query query) {
        // Each like trims its value and wraps it in %, so username " ann " becomes "%ann%".
        // Filters left null or blank are dropped, and with none set the empty and matches every
        // account.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .like(root.get("username"), query.getUsername())
                .like(root.get("email"), query.getEmail())
                .like(root.get("telPhone"), query.getTelPhone())
                .equal(root.get("status"), query.getStatus())
                .toPredicate();
    }

    /**
     * The accounts of a login: username, e-mail or phone equals one of the given values; none
     * given matches nothing.
     */
    public static Specification<Account> queryOneSpecification(AccountModel.Request.Login query) {
        // A login that carries only an e-mail becomes a single equality on email. With all three
        // set, an account passes if any one of its fields matches.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("username"), query.getUsername())
                .equal(root.get("email"), query.getEmail())
                .equal(root.get("telPhone"), query.getTelPhone())
                .toOrPredicate();
    }

    /**
     * The accounts whose username, e-mail or phone is the login name, of the tenant with that code
     * when given.
     *
     * @param enabledOnly only enabled accounts (status 1)
     */
    public static Specification<Account> queryOneSpecification(String tenantCode, String loginName, boolean enabledOnly) {
        // The three conditions are independent and and-joined, so a blank login name with a tenant
        // code returns every account of that tenant.
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder);
            if (StringUtils.isNotBlank(loginName)) {
                // One name is tried against all three fields because the caller does not say which
                // kind of identifier it is.
                predicates.add(builder.or(
                        builder.equal(root.get("username"), loginName),
                        builder.equal(root.get("email"), loginName),
                        builder.equal(root.get("telPhone"), loginName)));
            }
            if (StringUtils.isNotBlank(tenantCode)) {
                // The tenant filter is tenantId in (select tenantId from Tenant where tenantCode =
                // ?). An unknown code gives an empty set, so no account matches.
                Subquery<Long> tenantIds = criteriaQuery.subquery(Long.class);
                Root<Tenant> tenant = tenantIds.from(Tenant.class);
                tenantIds.select(tenant.get("tenantId")).where(builder.equal(tenant.get("tenantCode"), tenantCode));
                predicates.add(root.get("tenantId").in(tenantIds));
            }
            // The status is compared to the literal 1, so a disabled account is left out even when
            // its name and tenant match.
            if (enabledOnly) {
                predicates.add(builder.equal(root.get("status"), 1));
            }
            return predicates.toPredicate();
        };
    }
}
