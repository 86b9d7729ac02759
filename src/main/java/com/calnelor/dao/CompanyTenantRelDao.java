/*
 * Repository for company-tenant relations, with plain and entity-graph specification queries and
 * lookups by tenant, company and related tenant.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyTenantRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CompanyTenantRelDao extends JpaRepository<CompanyTenantRel, Long>, JpaSpecificationExecutor<CompanyTenantRel>,
        EntityGraphJpaSpecificationExecutor<CompanyTenantRel, Long> {

    /**
     * Both lookups match the same three fields in a different parameter order; each returns null
     * when none matches, and Spring Data throws when more than one does.
     */
    CompanyTenantRel findByTenantIdAndCompanyIdAndRelatedTenantId(Long tenantId, Long companyId, Long relatedTenantId);

    CompanyTenantRel findByCompanyIdAndTenantIdAndRelatedTenantId(Long companyId, Long tenantId, Long relatedTenantId);
}
