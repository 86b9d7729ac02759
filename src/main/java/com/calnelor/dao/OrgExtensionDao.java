/*
 * Spring Data repository for OrgExtension rows keyed by Long, with lookups and deletes by the org
 * (orgStructId) they extend.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgExtension;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;

public interface OrgExtensionDao extends JpaRepository<OrgExtension, Long>, JpaSpecificationExecutor<OrgExtension> {

    @Query("select e from OrgExtension e where e.orgStructId in :orgIds")
    List<OrgExtension> findByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Bulk JPQL delete: it joins the caller's transaction or opens one, and it does not remove
     * OrgExtension entities already loaded in the persistence context, so those copies go stale.
     */
    @Modifying
    @Transactional
    @Query("delete from OrgExtension e where e.orgStructId = :orgId")
    void deleteByOrgId(@Param("orgId") Long orgId);

    @Modifying
    @Transactional
    @Query("delete from OrgExtension e where e.orgStructId in :orgIds")
    void deleteByOrgIds(@Param("orgIds") Collection<Long> orgIds);
}
