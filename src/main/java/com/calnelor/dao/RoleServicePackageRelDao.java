/*
 * Repository for role-to-service-package links, the table that the preset-role queries of RoleDao
 * join through.
 */
package com.calnelor.dao;

import com.calnelor.entity.RoleServicePackage;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface RoleServicePackageRelDao extends JpaRepository<RoleServicePackage, Long>,
        JpaSpecificationExecutor<RoleServicePackage> {

    /**
     * Drops every package link of the role in one bulk statement that runs outside the persistence
     * context.
     */
    @Modifying
    @Transactional
    @Query("delete from RoleServicePackage r where r.roleId = :roleId")
    void deleteByRoleId(@Param("roleId") Long roleId);
}
