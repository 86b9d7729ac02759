/*
 * Checks and removes the link between a tenant and a company, which is found by the pair of ids
 * rather than by its own key.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantCompanyRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface TenantCompanyRelDao extends JpaRepository<TenantCompanyRel, Long>, JpaSpecificationExecutor<TenantCompanyRel> {

    boolean existsByTenantIdAndCompanyId(Long tenantId, Long companyId);

    /**
     * Deletes every row with that pair in one bulk statement; with no such row it does nothing,
     * and entities already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("delete from TenantCompanyRel r where r.tenantId = :tenantId and r.companyId = :companyId")
    void deleteByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);
}
