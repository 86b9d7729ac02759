/*
 * Company repository with specification queries, revision history through RevisionRepository with
 * Integer revision numbers, a host-tenant lookup and an id-to-company map helper.
 */
package com.calnelor.dao;

import com.calnelor.entity.Company;
import com.calnelor.entity.Tenant;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface CompanyDao extends JpaRepository<Company, Long>, JpaSpecificationExecutor<Company>,
        RevisionRepository<Company, Long, Integer> {

    /**
     * Among companies with the tax number, the one with the highest companyId; empty when none has
     * it.
     */
    Optional<Company> findFirstByTaxNumOrderByCompanyIdDesc(String taxNum);

    /**
     * Inner join by condition: null when the company or its host tenant does not exist.
     */
    @Query("select t from Company c, Tenant t where t.tenantId = c.hostTenantId and c.companyId = :companyId")
    Tenant findHostTenantByCompanyId(@Param("companyId") long companyId);

    /**
     * companyId -> company, for the companies found
     */
    default Map<Long, Company> findCompanyMapByCompanyIds(Collection<Long> companyIds) {
        // Ids with no company are left out of the map; ids are unique among found entities, so
        // toMap meets no duplicate key.
        return findAllById(companyIds).stream()
                .collect(Collectors.toMap(Company::getCompanyId, Function.identity()));
    }
}
