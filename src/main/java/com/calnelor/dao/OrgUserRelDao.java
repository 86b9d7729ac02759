/*
 * Spring Data repository for OrgUserRel, the rows that bind users to orgs (orgStructId), most of
 * them also carrying a tenantId. Reads give the members of an org, the orgs of a user, or members
 * still lacking a role, and bulk deletes remove bindings by user, by org or by tenant, org and
 * user together.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgUserRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface OrgUserRelDao extends JpaRepository<OrgUserRel, Long>, JpaSpecificationExecutor<OrgUserRel> {

    @Query("select r from OrgUserRel r where r.orgStructId = :orgId")
    List<OrgUserRel> findByOrgId(@Param("orgId") Long orgId);

    @Query("select count(r) from OrgUserRel r where r.orgStructId = :orgId")
    long countByOrgId(@Param("orgId") Long orgId);

    /**
     * Every org of the user across all tenants; the Set removes repeats.
     */
    @Query("select r.orgStructId from OrgUserRel r where r.userId = :userId")
    Set<Long> findOrgIdsByUserId(@Param("userId") Long userId);

    /**
     * The Set collapses duplicate bindings of the same user to one id.
     */
    @Query("select r.userId from OrgUserRel r where r.tenantId = :tenantId and r.orgStructId = :orgId")
    Set<Long> findUserIdByTenantIdAndOrgId(@Param("tenantId") Long tenantId, @Param("orgId") Long orgId);

    @Query("select r from OrgUserRel r where r.tenantId = :tenantId and r.orgStructId in :orgIds")
    Set<OrgUserRel> findRelsByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    /**
     * the users of the org that do not hold the org's role there yet
     */
    @Query("select r.userId from OrgUserRel r where r.orgStructId = :orgId and not exists"
            + " (select ru.id from RoleUserRel ru where ru.userId = r.userId and ru.roleId = :roleId and ru.orgId = :orgId)")
    List<Long> findUserIdsNotBindOrgRole(@Param("orgId") Long orgId, @Param("roleId") Long roleId);

    /**
     * Bulk JPQL delete; it runs in the caller's transaction or a new one, and OrgUserRel entities
     * already loaded in the persistence context are not removed.
     */
    @Modifying
    @Transactional
    @Query("delete from OrgUserRel r where r.userId = :userId")
    void deleteByUserId(@Param("userId") Long userId);

    @Modifying
    @Transactional
    @Query("delete from OrgUserRel r where r.orgStructId in :orgIds")
    void deleteByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    @Modifying
    @Transactional
    @Query("delete from OrgUserRel r where r.tenantId = :tenantId and r.orgStructId = :orgId and r.userId in :userIds")
    void deleteByTenantIdAndOrgIdAndUserIds(@Param("tenantId") Long tenantId, @Param("orgId") Long orgId,
                                            @Param("userIds") Collection<Long> userIds);

    /**
     * Removes one user from several orgs of the tenant; orgs outside the tenant are untouched.
     */
    @Modifying
    @Transactional
    @Query("delete from OrgUserRel r where r.tenantId = :tenantId and r.userId = :userId and r.orgStructId in :orgIds")
    void deleteByTenantIdAndUserIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("userId") Long userId,
                                            @Param("orgIds") Collection<Long> orgIds);
}
