/*
 * Turns a company-tenant relation operation query into a Specification of and-joined equalities on
 * id, tenantId, companyId and status, skipping any field that is null or blank.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications of company-tenant relation operation lookups.
 */
public final class CompanyTenantRelOperationQueryHelper {

    private CompanyTenantRelOperationQueryHelper() {
    }

    public static Specification<CompanyTenantRelOperation> querySpecification(CompanyTenantRelOperationModel.Request.Query query) {
        // With every field unset the empty and matches all operations, so an empty query lists the
        // whole table.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("id"), query.getId())
                .equal(root.get("tenantId"), query.getTenantId())
                .equal(root.get("companyId"), query.getCompanyId())
                .equal(root.get("status"), query.getStatus())
                .toPredicate();
    }
}
