/*
 * Spring Data repository for OrgCompanyRel rows keyed by Long, read by the org each row belongs to
 * through JPQL on orgStructId; the specification executor adds criteria queries.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgCompanyRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;

public interface OrgCompanynoDao extends JpaRepository<OrgCompanyRel, Long>, JpaSpecificationExecutor<OrgCompanyRel> {

    @Query("select r from OrgCompanyRel r where r.orgStructId = :orgId")
    List<OrgCompanyRel> findByOrgId(@Param("orgId") Long orgId);

    /**
     * Rows of several orgs at once; unlike findCompanyNosByOrgIds it also returns rows whose
     * companyNo is null.
     */
    @Query("select r from OrgCompanyRel r where r.orgStructId in :orgIds")
    List<OrgCompanyRel> findByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * the company-number rows of the orgs that carry a number
     */
    @Query("select r from OrgCompanyRel r where r.orgStructId in :orgIds and r.companyNo is not null")
    List<OrgCompanyRel> findCompanyNosByOrgIds(@Param("orgIds") Collection<Long> orgIds);
}
