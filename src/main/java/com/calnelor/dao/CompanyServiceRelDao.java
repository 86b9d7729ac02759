/*
 * Repository for company-to-service-package relations, with lookups by tenant, company and
 * package, counts and bulk deletes.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyServiceRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;

public interface CompanyServiceRelDao extends JpaRepository<CompanyServiceRel, Long>, JpaSpecificationExecutor<CompanyServiceRel> {

    /**
     * Number of relations that use the package.
     */
    long countByServicePackageId(Long servicePackageId);

    List<CompanyServiceRel> findByTenantIdAndCompanyId(Long tenantId, Long companyId);

    List<CompanyServiceRel> findByTenantIdAndCompanyIdAndServicePackageIdIn(Long tenantId, Long companyId,
                                                                           Collection<Long> servicePackageIds);

    /**
     * Matches any relation whose tenant is in the first set and whose company is in the second,
     * not only pairs at the same position.
     */
    List<CompanyServiceRel> findByTenantIdInAndCompanyIdIn(Collection<Long> tenantIds, Collection<Long> companyIds);

    /**
     * Both deletes are bulk JPQL: they skip the persistence context, so relations already loaded
     * stay in memory and no entity callbacks run. Each joins the caller's transaction or starts
     * its own.
     */
    @Modifying
    @Transactional
    @Query("delete from CompanyServiceRel r where r.tenantId = :tenantId and r.companyId = :companyId")
    void deleteByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    @Modifying
    @Transactional
    @Query("delete from CompanyServiceRel r where r.servicePackageId = :packageId")
    void deleteByPackageId(@Param("packageId") Long packageId);

    /**
     * The fetch join loads each relation's service package in the same query; relations without a
     * package still come back, with it null.
     */
    @Query("select r from CompanyServiceRel r left join fetch r.servicePackage where r.tenantId = :tenantId")
    List<CompanyServiceRel> findRelsByTenantId(@Param("tenantId") Long tenantId);
}
