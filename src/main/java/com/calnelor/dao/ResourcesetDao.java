/*
 * Spring Data repository for Resourceset entities. Besides the inherited CRUD and specification
 * lookups, it maps a code to an id and reads the service-package and role binding tables to
 * collect set ids. The id queries answer with bare ids, and findByResourcesetIds can turn those
 * into entities. Binding ids are returned distinct, so a set shared by several packages or roles
 * is listed once.
 */
package com.calnelor.dao;

import com.calnelor.entity.Resourceset;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;

public interface ResourcesetDao extends JpaRepository<Resourceset, Long>, JpaSpecificationExecutor<Resourceset> {

    /**
     * the id of the resource set with that code
     */
    @Query("select s.resourcesetId from Resourceset s where s.resourcesetCode = :resourcesetCode")
    Long findByResourcesetCode(@Param("resourcesetCode") String resourcesetCode);

    /**
     * Ids with no matching set are skipped, so the list can be shorter than the input. The order
     * is whatever the database returns, not the order of the collection.
     */
    @Query("select s from Resourceset s where s.resourcesetId in :resourcesetIds")
    List<Resourceset> findByResourcesetIds(@Param("resourcesetIds") Collection<Long> resourcesetIds);

    /**
     * the ids of the resource sets bound to the service packages
     */
    @Query("select distinct r.resourcesetId from ServiceResourcesetRel r where r.servicePackageId in :packageIds")
    List<Long> findResourcesetIdsByPackageIds(@Param("packageIds") Collection<Long> packageIds);

    /**
     * the ids of the resource sets bound to the roles
     */
    @Query("select distinct r.resousesetId from RoleResourcesetRel r where r.roleId in :roleIds")
    List<Long> findResourcesetIdsByRoleIds(@Param("roleIds") Collection<Long> roleIds);
}
