/*
 * Reads users by tenant, account and code. It also answers tenant questions over users: which
 * tenants an account is in, which of the given user ids a tenant owns, and who manages a set of
 * tenants. A user can be deleted only through its org binding.
 */
package com.calnelor.dao;

import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.entity.User;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * findTenantManager left-joins Account, so a manager with no account still appears with null
 * account fields, ordered by role link id. deleteByOrgIdAndId is a bulk delete that does nothing,
 * and gives no sign, when the user is not bound to that org.
 */
public interface UserDao extends JpaRepository<User, Long>, JpaSpecificationExecutor<User>,
        EntityGraphJpaSpecificationExecutor<User, Long> {

    /**
     * Optional because a code is expected once in a tenant; more than one match throws, whereas
     * selectIdsByTenantIdAndUserCode returns them all.
     */
    Optional<User> findByTenantIdAndUserCode(Long tenantId, String userCode);

    List<User> findByTenantIdAndAccountId(Long tenantId, Long accountId);

    List<User> findByAccountId(Long accountId);

    @Query("select u.id from User u where u.tenantId = :tenantId and u.userCode = :userCode")
    List<Long> selectIdsByTenantIdAndUserCode(@Param("tenantId") Long tenantId, @Param("userCode") String userCode);

    /**
     * distinct and a Set, because one account can have several users in the same tenant.
     */
    @Query("select distinct u.tenantId from User u where u.accountId = :accountId")
    Set<Long> findTenantIdsByAccountId(@Param("accountId") Long accountId);

    /**
     * the given user ids that are users of the tenant
     */
    @Query("select u.id from User u where u.id in :userIds and u.tenantId = :tenantId")
    List<Long> checkUser(@Param("userIds") Collection<Long> userIds, @Param("tenantId") Long tenantId);

    /**
     * the tenants' managers: the users holding role 1 in them
     */
    @Query("select new com.calnelor.domain.tenant.TenantManagerDto(u.tenantId, u.id, u.userName, a.accountId, a.username, a.email, a.telPhone)"
            + " from RoleUserRel r, User u left join Account a on a.accountId = u.accountId"
            + " where r.roleId = 1 and u.id = r.userId and u.tenantId = r.tenantId"
            + " and r.tenantId in :tenantIds order by r.id")
    List<TenantManagerDto> findTenantManager(@Param("tenantIds") Collection<Long> tenantIds);

    /**
     * deletes the user when it is bound to the org
     */
    @Modifying
    @Transactional
    @Query("delete from User u where u.id = :userId"
            + " and exists (select r.id from OrgUserRel r where r.userId = :userId and r.orgStructId = :orgId)")
    void deleteByOrgIdAndId(@Param("orgId") Long orgId, @Param("userId") Long userId);
}
