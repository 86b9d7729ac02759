/*
 * Turns a company-tenant relation query into a Specification of and-joined equalities on both
 * sides of the relation, skipping any field that is null or blank.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.entity.CompanyTenantRel;
import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications of company-tenant relation lookups.
 */
public final class CompanyTenantRelQueryHelper {

    private CompanyTenantRelQueryHelper() {
    }

    public static Specification<CompanyTenantRel> querySpecification(CompanyTenantRelModel.Request.Query query) {
        // Setting only relatedTenantId finds every relation that points at that tenant, whoever
        // owns it. Setting no field matches every row.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("tenantId"), query.getTenantId())
                .equal(root.get("companyId"), query.getCompanyId())
                .equal(root.get("relatedTenantId"), query.getRelatedTenantId())
                .equal(root.get("relatedCompanyId"), query.getRelatedCompanyId())
                .toPredicate();
    }
}
