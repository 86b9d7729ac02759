/*
 * Reads and removes the links between service packages and resource sets, by package id alone or
 * by package and set together; one package can link to many sets.
 */
package com.calnelor.dao;

import com.calnelor.entity.ServiceResourcesetRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ServiceResourcesetRelDao extends JpaRepository<ServiceResourcesetRel, Long>,
        JpaSpecificationExecutor<ServiceResourcesetRel> {

    List<ServiceResourcesetRel> findByServicePackageId(Long servicePackageId);

    List<ServiceResourcesetRel> findByServicePackageIdAndResourcesetId(Long servicePackageId, Long resourcesetId);

    /**
     * Returns only the set ids, one per link row and without distinct, so a set linked twice to
     * the package appears twice.
     */
    @Query("select r.resourcesetId from ServiceResourcesetRel r where r.servicePackageId = :servicePackageId")
    List<Long> findResourcesetIdByServicePackageId(@Param("servicePackageId") Long servicePackageId);

    /**
     * One bulk JPQL delete of every link of the package; it joins the caller's transaction if
     * there is one, and entities already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("delete from ServiceResourcesetRel r where r.servicePackageId = :packageId")
    void deleteByPackageId(@Param("packageId") Long packageId);
}
