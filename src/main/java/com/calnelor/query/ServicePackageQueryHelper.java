/*
 * Builds ServicePackage Specifications. A private factory, whose flag picks a contains or an exact
 * match on the package name, serves both the list and the single lookup. tenantId and companyId
 * filter packages through a CompanyServiceRel subquery on servicePackageId. All parts are
 * and-joined.
 */
package com.calnelor.query;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Specifications of service package lookups. tenantId and companyId keep the packages bound to
 * that tenant (and company).
 */
public final class ServicePackageQueryHelper {

    private ServicePackageQueryHelper() {
    }

    /**
     * Package name contains the query's servicePackageName.
     */
    public static Specification<ServicePackage> querySpecification(ServicePackageModel.Request.Query query) {
        return specification(query, true);
    }

    /**
     * Package name equals the query's servicePackageName.
     */
    public static Specification<ServicePackage> queryOneSpecification(ServicePackageModel.Request.Query query) {
        return specification(query, false);
    }

    /**
     * The flag is the only difference between the list lookup and the single lookup; every other
     * filter behaves the same way in both.
     */
    private static Specification<ServicePackage> specification(ServicePackageModel.Request.Query query, boolean nameLike) {
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("servicePackageId"), query.getServicePackageId())
                    .equal(root.get("appId"), query.getAppId())
                    .equal(root.get("servicePackageCode"), query.getServicePackageCode())
                    .equal(root.get("status"), query.getStatus());
            // Contains trims the name and wraps it in %, while the exact branch compares the name
            // as given.
            if (nameLike) {
                predicates.like(root.get("servicePackageName"), query.getServicePackageName());
            } else {
                predicates.equal(root.get("servicePackageName"), query.getServicePackageName());
            }
            // tenantId and companyId are checked on the same CompanyServiceRel row. Giving only
            // tenantId keeps packages bound to any company of that tenant.
            if (query.getTenantId() != null || query.getCompanyId() != null) {
                Subquery<Long> packageIds = criteriaQuery.subquery(Long.class);
                Root<CompanyServiceRel> rel = packageIds.from(CompanyServiceRel.class);
                packageIds.select(rel.get("servicePackageId")).where(new QueryPredicates(builder)
                        .equal(rel.get("tenantId"), query.getTenantId())
                        .equal(rel.get("companyId"), query.getCompanyId())
                        .toPredicate());
                // A package with no relation row is dropped whenever either id is given.
                predicates.add(root.get("servicePackageId").in(packageIds));
            }
            return predicates.toPredicate();
        };
    }
}
