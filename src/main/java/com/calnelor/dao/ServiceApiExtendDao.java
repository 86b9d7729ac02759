/*
 * Lists every API together with each resource code that grants it, split by whether the URL
 * contains a path variable. An API granted by several resources appears once per resource. Both
 * lists are ordered by API id, so an API's rows sit together.
 */
package com.calnelor.dao;

import com.calnelor.dto.resource.ServiceApiResourceCodeVo;
import com.calnelor.entity.ServiceApi;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

import java.util.List;

/**
 * Service API queries that answer with DTOs: each API with each resource code that grants it.
 */
public interface ServiceApiExtendDao extends Repository<ServiceApi, Long> {

    /**
     * Inner joins leave out APIs that are bound to no resource.
     */
    String API_RESOURCE = "select new com.calnelor.dto.resource.ServiceApiResourceCodeVo(s.serviceApiId, s.serviceApiUrl,"
            + " s.requestMethod, s.routeId, r.resourceCode) from ServiceApi s, ResourceApiRel rel, Resource r"
            + " where rel.serviceApiId = s.serviceApiId and r.resourceId = rel.resourceId";

    /**
     * APIs whose URL has no path variable
     */
    @Query(API_RESOURCE + " and s.serviceApiUrl not like '%{%' order by s.serviceApiId")
    List<ServiceApiResourceCodeVo> getExactServiceApiResourceList();

    /**
     * APIs whose URL has a path variable ({...})
     */
    @Query(API_RESOURCE + " and s.serviceApiUrl like '%{%' order by s.serviceApiId")
    List<ServiceApiResourceCodeVo> getPathVariableServiceApiResourceList();
}
