/*
 * Reads tenant policies by tenant and name and returns only the policy values: one per matching
 * row, so a value stored twice appears twice, and an empty list when none match.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantPolicy;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface TenantPolicyDao extends JpaRepository<TenantPolicy, Long>, JpaSpecificationExecutor<TenantPolicy> {

    /**
     * the values of the tenant's policies of that name
     */
    @Query("select p.policy from TenantPolicy p where p.tenantId = :tenantId and p.name = :name")
    List<String> findPoliciesByTenantIdAndName(@Param("tenantId") Long tenantId, @Param("name") String name);
}
