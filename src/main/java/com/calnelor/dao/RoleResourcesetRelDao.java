/*
 * Repository for role-to-resource-set bindings. It finds one role's bindings or one exact binding
 * within a tenant, counts bindings per set among the tenants that hold a service package, and
 * bulk-deletes every binding of a role. The count query is native SQL on the role_resourceset_rel
 * and company_service_rel tables and returns rows as maps keyed by the column aliases.
 */
package com.calnelor.dao;

import com.calnelor.entity.RoleResourcesetRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RoleResourcesetRelDao extends JpaRepository<RoleResourcesetRel, Long>, JpaSpecificationExecutor<RoleResourcesetRel> {

    List<RoleResourcesetRel> findByRoleId(Long roleId);

    /**
     * Returns null when the role does not hold the set in that tenant. A duplicated binding makes
     * the single-result call fail.
     */
    @Query("select r from RoleResourcesetRel r where r.roleId = :roleId and r.resousesetId = :resourcesetId and r.tenantId = :tenantId")
    RoleResourcesetRel findByRoleIdAndResourcesetIdAndTenantId(@Param("roleId") Long roleId,
                                                               @Param("resourcesetId") Long resourcesetId,
                                                               @Param("tenantId") Long tenantId);

    /**
     * Per resource set (column resourcesetId), the number (column cnt) of its bindings to roles of
     * the tenants that have the service package; resource sets without such bindings are left out.
     */
    @Query(value = "select rr.resourceset_id as resourcesetId, count(rr.id) as cnt from role_resourceset_rel rr"
            + " where rr.resourceset_id in (:resourcesetIds) and rr.tenant_id in"
            + " (select csr.tenant_id from company_service_rel csr where csr.service_package_id = :packageId)"
            + " group by rr.resourceset_id", nativeQuery = true)
    List<Map<String, Object>> countResourcesetsWereBoundByRole(@Param("packageId") Long packageId,
                                                              @Param("resourcesetIds") Collection<Long> resourcesetIds);

    /**
     * Removes the role's bindings in every tenant with one statement. RoleResourcesetRel entities
     * already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleResourcesetRel r where r.roleId = :roleId")
    void deleteByRoleId(@Param("roleId") Long roleId);
}
