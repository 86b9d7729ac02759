/*
 * Repository for audits of company-tenant relations, with a native query by relation and switch
 * bits.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyTenantRelAudit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

/**
 * Switches is a bitmask: an audit matches when it shares at least one bit, e.g. 5 (101) matches
 * stored 1, 4 or 7 but not 2. Rows with the same create_time are ordered by id, newest first.
 */
public interface CompanyTenantRelAuditDao extends JpaRepository<CompanyTenantRelAudit, Long>,
        JpaSpecificationExecutor<CompanyTenantRelAudit> {

    /**
     * the relation's audits that have any of the switches on, newest first
     */
    @Query(value = "select a.* from company_tenant_rel_audit a where a.rel_id = :relId and (a.switches & :switches) <> 0"
            + " order by a.create_time desc, a.id desc", nativeQuery = true)
    List<CompanyTenantRelAudit> findAuditsByRelId(@Param("relId") Long relId, @Param("switches") Integer switches);
}
