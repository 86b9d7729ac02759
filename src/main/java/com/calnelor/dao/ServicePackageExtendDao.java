/*
 * Pages service packages as DTOs in two shapes: pagingBy gives one row per package with its app
 * name, and pagingByResourceSet gives one row per package-and-resource-set pair. Both share
 * BO_FILTER, whose SpEL reads the query bo's fields at call time and trims the code and name
 * filters with trimToNull, so blank input matches everything. Each query repeats its filters in
 * its own count query so that page totals agree with the content. App is left-joined, so a package
 * without a matching app still appears, with a null app name.
 */
package com.calnelor.dao;

import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.ServicePackage;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Service package queries that answer with DTOs.
 */
public interface ServicePackageExtendDao extends Repository<ServicePackage, Long> {

    /**
     * the filters of the query bo that are set (blank strings count as not set) on package sp
     */
    String BO_FILTER = " (:#{#queryBo.appId} is null or sp.appId = :#{#queryBo.appId})"
            + " and (:#{#queryBo.servicePackageId} is null or sp.servicePackageId = :#{#queryBo.servicePackageId})"
            + " and (:#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.servicePackageCode)} is null"
            + " or sp.servicePackageCode like concat('%', :#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.servicePackageCode)}, '%'))"
            + " and (:#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.servicePackageName)} is null"
            + " or sp.servicePackageName like concat('%', :#{T(org.apache.commons.lang3.StringUtils).trimToNull(#queryBo.servicePackageName)}, '%'))"
            + " and (:#{#queryBo.status} is null or sp.status = :#{#queryBo.status})";

    /**
     * queryBo must not be null, because the SpEL reads its fields without the null-safe ?. used by
     * the tree query. resourcesetId filters with exists rather than a join, so a package bound to
     * the set still appears once. For example, the code "  abc " becomes "abc" and matches any
     * package code containing abc, while a code of only spaces becomes null and drops that filter.
     */
    @Query(value = "select new com.calnelor.dto.resource.ServicePackageDTO(sp.servicePackageId, sp.servicePackageCode,"
            + " sp.servicePackageName, sp.servicePackageDesc, sp.appId, a.appName, sp.status, sp.createTime)"
            + " from ServicePackage sp left join App a on a.appId = sp.appId where" + BO_FILTER
            + " and (:#{#queryBo.resourcesetId} is null or exists (select rel.id from ServiceResourcesetRel rel"
            + " where rel.servicePackageId = sp.servicePackageId and rel.resourcesetId = :#{#queryBo.resourcesetId}))",
            countQuery = "select count(sp) from ServicePackage sp where" + BO_FILTER
                    + " and (:#{#queryBo.resourcesetId} is null or exists (select rel.id from ServiceResourcesetRel rel"
                    + " where rel.servicePackageId = sp.servicePackageId and rel.resourcesetId = :#{#queryBo.resourcesetId}))")
    Page<ServicePackageDTO> pagingBy(Pageable pageable, @Param("queryBo") ServicePackageQueryBo queryBo);

    /**
     * the packages with each of their resource sets
     */
    @Query(value = "select new com.calnelor.dto.resource.ServicePackageResourceSetDTO(sp.servicePackageId, sp.servicePackageCode,"
            + " sp.servicePackageName, s.resourcesetId, s.resourcesetCode, s.resourcesetName, sp.appId)"
            + " from ServicePackage sp, ServiceResourcesetRel rel, Resourceset s"
            + " where rel.servicePackageId = sp.servicePackageId and s.resourcesetId = rel.resourcesetId and" + BO_FILTER
            + " and (:#{#queryBo.resourcesetId} is null or s.resourcesetId = :#{#queryBo.resourcesetId})",
            countQuery = "select count(rel) from ServicePackage sp, ServiceResourcesetRel rel, Resourceset s"
                    + " where rel.servicePackageId = sp.servicePackageId and s.resourcesetId = rel.resourcesetId and" + BO_FILTER
                    + " and (:#{#queryBo.resourcesetId} is null or s.resourcesetId = :#{#queryBo.resourcesetId})")
    Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, @Param("queryBo") ServicePackageQueryBo queryBo);
}
