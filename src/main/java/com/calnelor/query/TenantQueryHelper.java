/*
 * Builds Tenant Specifications. The list lookup and-joins exact equalities with a contains match
 * on the name. The single lookup or-joins code and name into one alternative and then and-joins
 * that alternative with tenantId and status.
 */
package com.calnelor.query;

import com.calnelor.api.model.TenantModel;
import com.calnelor.entity.Tenant;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications of tenant lookups.
 */
public final class TenantQueryHelper {

    private TenantQueryHelper() {
    }

    /**
     * Tenant code equals, tenant name contains the given values.
     */
    public static Specification<Tenant> querySpecification(TenantModel.Request.Query query) {
        // With every field unset the empty and matches all tenants.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("tenantId"), query.getTenantId())
                .equal(root.get("tenantCode"), query.getTenantCode())
                .like(root.get("tenantName"), query.getTenantName())
                .equal(root.get("status"), query.getStatus())
                .toPredicate();
    }

    /**
     * The tenants whose code or name is the given one (either, when both are given).
     */
    public static Specification<Tenant> queryOneSpecification(TenantModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("tenantId"), query.getTenantId())
                    .equal(root.get("status"), query.getStatus());
            // Code and name are collected apart from the and-chain so that they can be or-joined
            // with each other instead.
            List<Predicate> codeOrName = new ArrayList<>();
            if (StringUtils.isNotBlank(query.getTenantCode())) {
                codeOrName.add(builder.equal(root.get("tenantCode"), query.getTenantCode()));
            }
            if (StringUtils.isNotBlank(query.getTenantName())) {
                codeOrName.add(builder.equal(root.get("tenantName"), query.getTenantName()));
            }
            // The or is added only when one of the two was given, because an empty or would match
            // no tenant. With code "a" and name "b", a tenant matching either one passes.
            if (!codeOrName.isEmpty()) {
                predicates.add(builder.or(codeOrName.toArray(new Predicate[0])));
            }
            return predicates.toPredicate();
        };
    }
}
