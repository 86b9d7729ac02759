/*
 * Repository for the links between resource sets and resources: it reads one set's links and
 * removes every link of a resource, in every set, with a bulk JPQL delete.
 */
package com.calnelor.dao;

import com.calnelor.entity.ResourcesetResourceRel;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ResourcesetResourceRelDao extends JpaRepository<ResourcesetResourceRel, Long>,
        JpaSpecificationExecutor<ResourcesetResourceRel> {

    List<ResourcesetResourceRel> findByResourcesetId(Long resourcesetId);

    @Modifying
    @Transactional
    @Query("delete from ResourcesetResourceRel r where r.resourceId = :resourceId")
    void deleteByResourceId(@Param("resourceId") Long resourceId);
}
