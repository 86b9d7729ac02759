/*
 * Repository for roles that combines derived finders, JPQL queries and the criteria and export
 * queries of RoleQueryDao. Preset-role queries reach a role's service packages through
 * RoleServicePackage. TENANT_PACKAGE limits them to packages the tenant holds in
 * CompanyServiceRel, while the admin page leaves that filter out. Optional filters share one
 * pattern: a null parameter turns its clause into true. The status updates and deletes are bulk
 * statements that bypass the persistence context.
 */
package com.calnelor.dao;

import com.calnelor.domain.tenant.OrgRoleCntDTO;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.domain.tenant.RoleUserCntDTO;
import com.calnelor.entity.Role;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;

/**
 * Extending RoleQueryDao lets Spring Data mix in RoleQueryDaoImpl, which it finds by the Impl
 * suffix, next to the generated query methods.
 */
public interface RoleDao extends JpaRepository<Role, Long>, JpaSpecificationExecutor<Role>,
        EntityGraphJpaSpecificationExecutor<Role, Long>, RoleQueryDao {

    /**
     * The preset-role columns that the preset-role pages list: the role with one service package it
     * is bound to and that package's app.
     */
    String PRE_ROLE_SELECT = "select new com.calnelor.domain.tenant.PreRoleDTO(r.id, r.code, r.name, r.roleDesc, r.status,"
            + " r.type, sp.appId, a.appName, sp.servicePackageId, sp.servicePackageName, r.createTime)"
            + " from Role r, RoleServicePackage rsp, ServicePackage sp left join App a on a.appId = sp.appId"
            + " where rsp.roleId = r.id and sp.servicePackageId = rsp.servicePackageId";

    /**
     * The preset roles a tenant can use: those bound to a service package the tenant has.
     */
    String TENANT_PACKAGE = " and exists (select csr.id from CompanyServiceRel csr"
            + " where csr.tenantId = :tenantId and csr.servicePackageId = rsp.servicePackageId)";

    /**
     * Counts the rows that match all three conditions, so a nonzero result shows that the role
     * belongs to the tenant and has the type.
     */
    @Query("select count(r) from Role r where r.tenantId = :tenantId and r.id = :id and r.type = :type")
    long countRoleByTenantIdAndIdAndType(@Param("tenantId") Long tenantId, @Param("id") Long id, @Param("type") Integer type);

    /**
     * Returns null when no role matches. Because the result is a single Role, a tenant holding two
     * roles with the code makes the call fail; findByListTenantIdAndCode returns duplicates
     * instead.
     */
    Role findByTenantIdAndCode(Long tenantId, String code);

    /**
     * Has no type filter, unlike getOrgRoleCntByGradingRoleIds, so it returns every role of the
     * tenant whose fromRoleId is the given id.
     */
    List<Role> findByTenantIdAndFromRoleId(Long tenantId, Long fromRoleId);

    /**
     * Returns every match, so duplicate codes come back as several rows instead of an error, and a
     * free code gives an empty list.
     */
    @Query("select r from Role r where r.tenantId = :tenantId and r.code = :code")
    List<Role> findByListTenantIdAndCode(@Param("tenantId") Long tenantId, @Param("code") String code);

    /**
     * The name must match exactly, unlike the like-based roleName filter of the preset-role pages.
     */
    @Query("select r from Role r where r.tenantId = :tenantId and r.name = :name")
    List<Role> findByListTenantIdAndName(@Param("tenantId") Long tenantId, @Param("name") String name);

    /**
     * Codes with no role in the tenant are simply missing from the result; comparing sizes with
     * the input reveals them.
     */
    @Query("select r from Role r where r.tenantId = :tenantId and r.code in :codes")
    List<Role> findByTenantIdAndRoleCodes(@Param("tenantId") Long tenantId, @Param("codes") Collection<String> codes);

    /**
     * Returns only the id, or null when no role has the code. More than one match makes the
     * single-result call fail.
     */
    @Query("select r.id from Role r where r.tenantId = :tenantId and r.code = :code")
    Long findIdByTenantIdAndCode(@Param("tenantId") Long tenantId, @Param("code") String code);

    /**
     * Counts relation rows, not distinct users. Roles with no holders produce no DTO, so a role id
     * missing from the result means zero.
     */
    @Query("select new com.calnelor.domain.tenant.RoleUserCntDTO(r.roleId, count(r)) from RoleUserRel r"
            + " where r.tenantId = :tenantId and r.roleId in :roleIds group by r.roleId")
    List<RoleUserCntDTO> getRoleUserCntByRoleIds(@Param("tenantId") Long tenantId, @Param("roleIds") Collection<Long> roleIds);

    /**
     * the number of org roles (type 2) made from each grading role
     */
    @Query("select new com.calnelor.domain.tenant.OrgRoleCntDTO(r.fromRoleId, count(r)) from Role r"
            + " where r.tenantId = :tenantId and r.type = 2 and r.fromRoleId in :gradingRoleIds group by r.fromRoleId")
    List<OrgRoleCntDTO> getOrgRoleCntByGradingRoleIds(@Param("tenantId") Long tenantId,
                                                      @Param("gradingRoleIds") Collection<Long> gradingRoleIds);

    /**
     * the number of the tenant's preset roles (of the type) with that id and/or code (null: any)
     */
    @Query("select count(distinct r.id) from Role r, RoleServicePackage rsp where rsp.roleId = r.id and r.type = :type"
            + " and (:roleId is null or r.id = :roleId) and (:roleCode is null or r.code = :roleCode)"
            + TENANT_PACKAGE)
    int queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId,
                                                       @Param("roleCode") String roleCode, @Param("type") Integer type);

    /**
     * Preset-role page for one tenant. A role appears once per bound package that the tenant has,
     * so a role with two such packages fills two rows; the count query counts the same
     * role-and-package pairs without the App join. roleName is a substring match, and any % or _
     * in it acts as a wildcard; roleId and roleCode must match exactly.
     */
    @Query(value = PRE_ROLE_SELECT + " and r.type = :type"
            + " and (:roleId is null or r.id = :roleId) and (:roleCode is null or r.code = :roleCode)"
            + " and (:roleName is null or r.name like concat('%', :roleName, '%'))" + TENANT_PACKAGE,
            countQuery = "select count(r) from Role r, RoleServicePackage rsp, ServicePackage sp"
                    + " where rsp.roleId = r.id and sp.servicePackageId = rsp.servicePackageId and r.type = :type"
                    + " and (:roleId is null or r.id = :roleId) and (:roleCode is null or r.code = :roleCode)"
                    + " and (:roleName is null or r.name like concat('%', :roleName, '%'))" + TENANT_PACKAGE)
    Page<PreRoleDTO> queryPreRoleByTenantId(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId,
                                            @Param("roleName") String roleName, @Param("roleCode") String roleCode,
                                            @Param("type") Integer type, Pageable pageable);

    /**
     * Admin variant with the same columns and no tenant filter; it narrows instead by app, package
     * and role id, and ignores every null parameter. For example, appId 5 with all other filters
     * null lists each role-and-package pair whose package belongs to app 5.
     */
    @Query(value = PRE_ROLE_SELECT + " and r.type = :type"
            + " and (:appId is null or sp.appId = :appId) and (:servicePackageId is null or sp.servicePackageId = :servicePackageId)"
            + " and (:roleName is null or r.name like concat('%', :roleName, '%')) and (:roleCode is null or r.code = :roleCode)"
            + " and (:id is null or r.id = :id)",
            countQuery = "select count(r) from Role r, RoleServicePackage rsp, ServicePackage sp"
                    + " where rsp.roleId = r.id and sp.servicePackageId = rsp.servicePackageId and r.type = :type"
                    + " and (:appId is null or sp.appId = :appId) and (:servicePackageId is null or sp.servicePackageId = :servicePackageId)"
                    + " and (:roleName is null or r.name like concat('%', :roleName, '%')) and (:roleCode is null or r.code = :roleCode)"
                    + " and (:id is null or r.id = :id)")
    Page<PreRoleDTO> queryPreRoleByAdmin(@Param("type") Integer type, @Param("appId") Long appId,
                                         @Param("servicePackageId") Long servicePackageId, @Param("roleName") String roleName,
                                         @Param("roleCode") String roleCode, @Param("id") Long id, Pageable pageable);

    /**
     * the ids of the tenant's preset roles that are (binded) or are not (!binded) among the role ids
     */
    @Query("select distinct r.id from Role r, RoleServicePackage rsp where rsp.roleId = r.id"
            + " and r.type = 3"
            + " and ((:binded = true and r.id in :roleIds) or (:binded = false and r.id not in :roleIds))"
            + TENANT_PACKAGE)
    List<Long> queryUserPreRole(@Param("tenantId") Long tenantId, @Param("binded") Boolean binded,
                                @Param("roleIds") Collection<Long> roleIds);

    /**
     * Sets the status of one role without checking the tenant and returns the number of updated
     * rows, which is 0 when the id does not exist. A Role already loaded in the persistence
     * context keeps its old status.
     */
    @Modifying
    @Transactional
    @Query("update Role r set r.status = :status where r.id = :roleId")
    int updateStatus(@Param("roleId") Long roleId, @Param("status") Integer status);

    /**
     * disables the org roles (type 2) made from the grading role
     */
    @Modifying
    @Transactional
    @Query("update Role r set r.status = 0 where r.fromRoleId = :gradingRoleId and r.type = 2")
    int disableOrgRolesByGradingRoleId(@Param("gradingRoleId") Long gradingRoleId);

    /**
     * Only ids that belong to the tenant are deleted; ids of other tenants are left untouched. JPA
     * cascades do not apply to this bulk delete, and the relation repositories provide
     * deleteByRoleId for the role's links.
     */
    @Modifying
    @Transactional
    @Query("delete from Role r where r.tenantId = :tenantId and r.id in :ids")
    void deleteByTenantIdAndIds(@Param("tenantId") Long tenantId, @Param("ids") Collection<Long> ids);
}
