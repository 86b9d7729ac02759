/*
 * Repository for service API entries. It looks them up by route, URL and HTTP method, by
 * authorization flag and status, or by resource code through the resource-to-API links.
 */
package com.calnelor.dao;

import com.calnelor.entity.ServiceApi;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.web.bind.annotation.RequestMethod;

import java.util.List;

public interface ServiceApiDao extends JpaRepository<ServiceApi, Long>, JpaSpecificationExecutor<ServiceApi>,
        EntityGraphJpaSpecificationExecutor<ServiceApi, Long> {

    /**
     * Returns a list, so duplicate registrations of the same route, URL and method all come back.
     * The URL must match exactly, with no path-variable matching.
     */
    List<ServiceApi> findByRouteIdAndServiceApiUrlAndRequestMethod(Long routeId, String serviceApiUrl, RequestMethod requestMethod);

    /**
     * Both conditions are equality tests, so one call returns, for example, the active APIs that
     * skip authorization.
     */
    List<ServiceApi> findBySkipAuthorizationEqualsAndStatusEquals(Boolean skipAuthorization, Integer status);

    /**
     * the service APIs bound to the resources with that code
     */
    @Query("select distinct s from ServiceApi s, ResourceApiRel r, Resource res"
            + " where r.serviceApiId = s.serviceApiId and res.resourceId = r.resourceId and res.resourceCode = :resourceCode")
    List<ServiceApi> findServiceApiUrlsByResourceCode(@Param("resourceCode") String resourceCode);
}
