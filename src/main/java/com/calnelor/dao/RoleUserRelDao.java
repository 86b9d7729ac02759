/*
 * Repository for role assignments, where each RoleUserRel row carries a tenant, user, role, org
 * and relType. Reads go by role, user or tenant. The bulk updates and deletes narrow rows by
 * different combinations of role, org, relType, tenant and user ids, and they run outside the
 * persistence context, so loaded rows go stale.
 */
package com.calnelor.dao;

import com.calnelor.entity.RoleUserRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RoleUserRelDao extends JpaRepository<RoleUserRel, Long>, JpaSpecificationExecutor<RoleUserRel> {

    /**
     * Counts rows, not distinct users, and spans every tenant and org.
     */
    long countByRoleId(Long roleId);

    List<RoleUserRel> findByRoleId(Long roleId);

    /**
     * Spans every tenant, because the query has no tenant condition.
     */
    List<RoleUserRel> findByUserId(Long userId);

    List<RoleUserRel> findByRoleIdAndTenantId(Long roleId, Long tenantId);

    /**
     * the orgs where the org roles (relType 2) are held
     */
    @Query("select r.orgId from RoleUserRel r where r.tenantId = :tenantId and r.roleId in :roleIds and r.relType = 2")
    Set<Long> findOrgIdsByTenantIdAndRoleIdsAndType(@Param("tenantId") Long tenantId, @Param("roleIds") Collection<Long> roleIds);

    /**
     * Moves the role's holders in one org to newRoleId and returns the number of rows changed.
     * Other orgs keep the old role, and neither tenant nor relType is checked.
     */
    @Modifying
    @Transactional
    @Query("update RoleUserRel r set r.roleId = :newRoleId where r.roleId = :roleId and r.orgId = :orgId")
    int updateRoleId(@Param("roleId") Long roleId, @Param("newRoleId") Long newRoleId, @Param("orgId") Long orgId);

    /**
     * Removes the role from every holder in every tenant and org.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.roleId = :roleId")
    void deleteByRoleId(@Param("roleId") Long roleId);

    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.userId = :userId")
    void deleteByUserId(@Param("userId") Long userId);

    /**
     * Unlike deleteByRoleIdAndOrgIdAndType, this removes rows of every relType for the role in the
     * org.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.roleId = :roleId and r.orgId = :orgId")
    void deleteByRoleIdAndOrgId(@Param("roleId") Long roleId, @Param("orgId") Long orgId);

    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.roleId = :roleId and r.orgId = :orgId and r.relType = :relType")
    void deleteByRoleIdAndOrgIdAndType(@Param("roleId") Long roleId, @Param("orgId") Long orgId, @Param("relType") Integer relType);

    /**
     * Only the listed users lose the role in that tenant; other holders keep it.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.roleId = :roleId and r.userId in :userIds")
    void deleteByTenantIdAndRoleIdAndUserIds(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId,
                                             @Param("userIds") Collection<Long> userIds);

    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.userId = :userId and r.roleId = :roleId")
    void deleteByTenantIdAndUserIdAndRoleId(@Param("tenantId") Long tenantId, @Param("userId") Long userId,
                                            @Param("roleId") Long roleId);

    /**
     * Removes only the listed roles of the user in that tenant; the user's other roles stay.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.userId = :userId and r.roleId in :roleIds")
    void deleteByTenantIdAndUserIdAndRoleIds(@Param("tenantId") Long tenantId, @Param("userId") Long userId,
                                             @Param("roleIds") Collection<Long> roleIds);
}
