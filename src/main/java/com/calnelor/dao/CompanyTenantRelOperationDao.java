/*
 * Repository for company-tenant relation operations; the tuple queries with host tenant values
 * come from CompanyTenantRelOperationTupleDao.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyTenantRelOperation;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

/**
 * The invitation query matches operationType and status against fixed 0 literals, so it follows
 * any change to those codes only if edited too; it returns a list, as several open invitations can
 * exist.
 */
public interface CompanyTenantRelOperationDao extends JpaRepository<CompanyTenantRelOperation, Long>,
        JpaSpecificationExecutor<CompanyTenantRelOperation>, CompanyTenantRelOperationTupleDao {

    /**
     * the open invitations (operationType 0, status INITED) of the tenant's company to the related tenant
     */
    @Query("select o from CompanyTenantRelOperation o where o.tenantId = :tenantId and o.companyId = :companyId"
            + " and o.relatedTenantId = :relatedTenantId and o.operationType = 0 and o.status = 0")
    List<CompanyTenantRelOperation> findInvitionsByTenantIdAndCompanyIdAndRelatedTenantId(@Param("tenantId") Long tenantId,
                                                                                         @Param("companyId") Long companyId,
                                                                                         @Param("relatedTenantId") Long relatedTenantId);
}
