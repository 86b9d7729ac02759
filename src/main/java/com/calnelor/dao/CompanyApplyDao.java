/*
 * Company application repository with specification queries.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyApply;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import java.util.Optional;

public interface CompanyApplyDao extends JpaRepository<CompanyApply, Long>, JpaSpecificationExecutor<CompanyApply> {

    /**
     * Returns empty when nothing matches; there is no ordering, so which of several matches comes
     * first is up to the database.
     */
    Optional<CompanyApply> findFirstByTenantIdAndTaxNumAndStatus(Long tenantId, String taxNum, Integer status);
}
