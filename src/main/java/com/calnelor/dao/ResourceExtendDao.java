/*
 * Runs resource queries whose rows are DTOs built by JPQL constructor expressions. The queries are
 * put together from two string constants, one for the ResourceDTO projection and one for the
 * optional filters of a ResourceQueryBo, and these are compile-time constants, as annotation
 * values require. Paged queries give their own count query, and the per-user queries walk the
 * user's roles or org companies to resource sets with exists subqueries.
 */
package com.calnelor.dao;

import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiRouterDTO;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.entity.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;

/**
 * Resource queries that answer with DTOs.
 */
public interface ResourceExtendDao extends Repository<Resource, Long> {

    /**
     * Needs the App alias a, which is why every query using it left joins App; a resource without
     * an app still appears, with a null appName.
     */
    String RESOURCE_DTO = "new com.calnelor.dto.resource.ResourceDTO(r.resourceId, r.resourceCode, r.resourceName,"
            + " r.appId, a.appName, r.status, r.createTime)";

    /**
     * the filters of the query bo that are set (blank strings count as not set) on resource r
     */
    String BO_FILTER = " (:#{#queryBo.appId} is null or r.appId = :#{#queryBo.appId})"
            + " and (:#{#queryBo.resourceId} is null or r.resourceId = :#{#queryBo.resourceId})"
            + " and (:#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.resourceCode)} is null"
            + " or r.resourceCode like concat('%', :#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.resourceCode)}, '%'))"
            + " and (:#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.resourceName)} is null"
            + " or r.resourceName like concat('%', :#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.resourceName)}, '%'))"
            + " and (:#{#queryBo.status} is null or r.status = :#{#queryBo.status})";

    /**
     * The count query repeats the filters without the App join, so a filter added to one query
     * must also go to the other or page totals drift from the content.
     */
    @Query(value = "select " + RESOURCE_DTO + " from Resource r left join App a on a.appId = r.appId where" + BO_FILTER
            + " and (:#{#queryBo.serviceApiId} is null or exists (select rel.id from ResourceApiRel rel"
            + " where rel.resourceId = r.resourceId and rel.serviceApiId = :#{#queryBo.serviceApiId}))",
            countQuery = "select count(r) from Resource r where" + BO_FILTER
                    + " and (:#{#queryBo.serviceApiId} is null or exists (select rel.id from ResourceApiRel rel"
                    + " where rel.resourceId = r.resourceId and rel.serviceApiId = :#{#queryBo.serviceApiId}))")
    Page<ResourceDTO> pagingBy(Pageable pageable, @Param("queryBo") ResourceQueryBo queryBo);

    /**
     * the resources with each service API they grant
     */
    @Query(value = "select new com.calnelor.dto.resource.ResourceServiceApiDTO(r.resourceId, r.resourceCode, r.resourceName,"
            + " r.appId, s.serviceApiId, s.serviceApiName, s.serviceApiUrl, s.requestMethod, s.routeId)"
            + " from Resource r, ResourceApiRel rel, ServiceApi s"
            + " where rel.resourceId = r.resourceId and s.serviceApiId = rel.serviceApiId and" + BO_FILTER
            + " and (:#{#queryBo.serviceApiId} is null or s.serviceApiId = :#{#queryBo.serviceApiId})",
            countQuery = "select count(r) from Resource r, ResourceApiRel rel, ServiceApi s"
                    + " where rel.resourceId = r.resourceId and s.serviceApiId = rel.serviceApiId and" + BO_FILTER
                    + " and (:#{#queryBo.serviceApiId} is null or s.serviceApiId = :#{#queryBo.serviceApiId})")
    Page<ResourceServiceApiDTO> pagingByServiceApi(Pageable pageable, @Param("queryBo") ResourceQueryBo queryBo);

    /**
     * the route (id, name, path, url) of every service API
     */
    @Query("select new com.calnelor.dto.resource.ServiceApiRouterDTO(s.routeId, s.serviceApiName, s.serviceApiPath, s.serviceApiUrl)"
            + " from ServiceApi s order by s.routeId, s.serviceApiId")
    List<ServiceApiRouterDTO> findRouteAll();

    /**
     * the resources of the resource sets of the user's roles
     */
    @Query("select distinct " + RESOURCE_DTO + " from Resource r left join App a on a.appId = r.appId"
            + " where exists (select ru.id from RoleUserRel ru, RoleResourcesetRel rr, ResourcesetResourceRel sr"
            + " where ru.userId = :userId and rr.roleId = ru.roleId and sr.resourcesetId = rr.resousesetId"
            + " and sr.resourceId = r.resourceId)")
    List<ResourceDTO> getUserRoleResourceCode(@Param("userId") Long userId);

    /**
     * the app's service packages bound to the companies of the user's orgs in the user's tenant
     */
    @Query("select new com.calnelor.dto.resource.ServicePackageDTO(sp.servicePackageId, sp.servicePackageCode,"
            + " sp.servicePackageName, sp.servicePackageDesc, sp.appId, a.appName, sp.status, sp.createTime)"
            + " from ServicePackage sp left join App a on a.appId = sp.appId where sp.appId = :appId"
            + " and exists (select csr.id from CompanyServiceRel csr, OrgUserRel our, OrgStruct o, User u"
            + " where u.id = :userId and our.userId = u.id and o.orgId = our.orgStructId and csr.companyId = o.companyId"
            + " and csr.tenantId = u.tenantId and csr.servicePackageId = sp.servicePackageId)")
    List<ServicePackageDTO> getServicePackIdByUserIdAndAppId(@Param("userId") Long userId, @Param("appId") Long appId);

    /**
     * the resources of the resource sets of the service packages
     */
    @Query("select distinct " + RESOURCE_DTO + " from Resource r left join App a on a.appId = r.appId"
            + " where exists (select pr.id from ServiceResourcesetRel pr, ResourcesetResourceRel sr"
            + " where pr.servicePackageId in :packageIds and sr.resourcesetId = pr.resourcesetId and sr.resourceId = r.resourceId)")
    List<ResourceDTO> getUserCompanyResourceByPackageIdList(@Param("packageIds") Collection<Long> packageIds);
}
