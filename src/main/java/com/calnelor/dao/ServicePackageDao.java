/*
 * Builds the service package tree level by level. treePackageNodeList picks the matching packages,
 * treeResourcesetNodeList gives the sets under a collection of package ids, and
 * treeResourceNodeList gives the resources under a collection of set ids. Every node names its
 * parent by its prefixed id. The id collections each level takes come from the level above.
 */
package com.calnelor.dao;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.domain.TreeNode;
import com.calnelor.entity.ServicePackage;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;

/**
 * The tree queries give the nodes of the service package tree (see {@link TreeNode}): packages
 * ("PG_" + id, under "PG_0"), their resource sets ("RS_" + id) and the sets' resources ("RE_" + id).
 */
public interface ServicePackageDao extends JpaRepository<ServicePackage, Long>, JpaSpecificationExecutor<ServicePackage> {

    /**
     * Returns a list, so several packages sharing a code come back without error.
     */
    List<ServicePackage> findByServicePackageCode(String servicePackageCode);

    /**
     * the packages of the tenant (any tenant when null) that the query's set fields match
     */
    @Query("select new com.calnelor.domain.TreeNode(concat('PG_', str(sp.servicePackageId)), sp.servicePackageId, 'PG_0',"
            + " sp.servicePackageName, 'SERVICE_PACKAGE') from ServicePackage sp"
            + " where (:tenantId is null or exists (select csr.id from CompanyServiceRel csr"
            + " where csr.tenantId = :tenantId and csr.servicePackageId = sp.servicePackageId"
            + " and (:#{#query?.companyId} is null or csr.companyId = :#{#query?.companyId})))"
            + " and (:#{#query?.servicePackageId} is null or sp.servicePackageId = :#{#query?.servicePackageId})"
            + " and (:#{#query?.appId} is null or sp.appId = :#{#query?.appId})"
            + " and (:#{#query?.servicePackageCode} is null or sp.servicePackageCode = :#{#query?.servicePackageCode})"
            + " and (:#{#query?.servicePackageName} is null or sp.servicePackageName like concat('%', :#{#query?.servicePackageName}, '%'))"
            + " and (:#{#query?.status} is null or sp.status = :#{#query?.status})")
    List<TreeNode> treePackageNodeList(@Param("tenantId") Long tenantId, @Param("query") ServicePackageModel.Request.Query query);

    /**
     * A set bound to two packages yields two nodes with the same RS_ id and different PG_ parents,
     * for example RS_7 under PG_1 and again under PG_2.
     */
    @Query("select new com.calnelor.domain.TreeNode(concat('RS_', str(s.resourcesetId)), s.resourcesetId,"
            + " concat('PG_', str(r.servicePackageId)), s.resourcesetName, 'RESOURCESET')"
            + " from ServiceResourcesetRel r, Resourceset s where s.resourcesetId = r.resourcesetId"
            + " and r.servicePackageId in :packageIds")
    List<TreeNode> treeResourcesetNodeList(@Param("packageIds") Collection<Long> packageIds);

    /**
     * The same holds here: a resource in two sets appears once under each RS_ parent. The argument
     * takes numeric set ids, not RS_ strings.
     */
    @Query("select new com.calnelor.domain.TreeNode(concat('RE_', str(res.resourceId)), res.resourceId,"
            + " concat('RS_', str(r.resourcesetId)), res.resourceName, 'RESOURCE')"
            + " from ResourcesetResourceRel r, Resource res where res.resourceId = r.resourceId"
            + " and r.resourcesetId in :resourcesetIds")
    List<TreeNode> treeResourceNodeList(@Param("resourcesetIds") Collection<Long> resourcesetIds);
}
