/*
 * Spring Data repository for ResourceApiRel, the link rows between resources and service APIs,
 * with derived lookups from either side and bulk deletes.
 */
package com.calnelor.dao;

import com.calnelor.entity.ResourceApiRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ResourceApiRelDao extends JpaRepository<ResourceApiRel, Long>, JpaSpecificationExecutor<ResourceApiRel> {

    /**
     * How many resources link to the service API.
     */
    long countByServiceApiId(Long serviceApiId);

    List<ResourceApiRel> findByResourceId(Long resourceId);

    List<ResourceApiRel> findByServiceApiId(Long serviceApiId);

    @Modifying
    @Transactional
    @Query("delete from ResourceApiRel r where r.serviceApiId = :serviceApiId")
    void deleteByServiceApiId(@Param("serviceApiId") Long serviceApiId);

    @Modifying
    @Transactional
    @Query("delete from ResourceApiRel r where r.serviceApiId = :serviceApiId and r.resourceId = :resourceId")
    void deleteByServiceApiIdAndResourceId(@Param("serviceApiId") Long serviceApiId, @Param("resourceId") Long resourceId);
}
