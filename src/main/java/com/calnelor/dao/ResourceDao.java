/*
 * Spring Data repository for Resource, the entities keyed by resourceId with a parentId, an appId
 * and a status. Besides derived lookups it gives id-to-name pairs and a bulk status update, and
 * the entity graph executor adds graph-aware specification queries.
 */
package com.calnelor.dao;

import com.calnelor.entity.Resource;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;

public interface ResourceDao extends JpaRepository<Resource, Long>, JpaSpecificationExecutor<Resource>,
        EntityGraphJpaSpecificationExecutor<Resource, Long> {

    /**
     * The direct children of the resource.
     */
    List<Resource> findByParentId(Long parentId);

    /**
     * A List because the derived query does not enforce one resource per app and code.
     */
    List<Resource> findByAppIdAndResourceCode(Long appId, String resourceCode);

    /**
     * (resourceId, resourceName) of the resources
     */
    @Query("select new org.apache.commons.lang3.tuple.ImmutablePair(r.resourceId, r.resourceName) from Resource r"
            + " where r.resourceId in :resourceIds")
    List<Pair<Long, String>> findResourceNamePairsByResourceIds(@Param("resourceIds") Collection<Long> resourceIds);

    @Modifying
    @Transactional
    @Query("update Resource r set r.status = :status where r.resourceId = :resourceId")
    int updateStatus(@Param("resourceId") Long resourceId, @Param("status") Integer status);
}
