/*
 * Turns a service API query into a Specification that and-joins equalities on id, route, URL and
 * request method with a contains match on the name, skipping any unset field.
 */
package com.calnelor.query;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.entity.ServiceApi;
import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications of service API lookups.
 */
public final class ServiceApiQueryHelper {

    private ServiceApiQueryHelper() {
    }

    /**
     * API name contains the query's serviceApiName; the other fields are equal.
     */
    public static Specification<ServiceApi> querySpecification(ServiceApiModel.Request.Query query) {
        // serviceApiUrl is matched exactly, not by contains, so a path fragment finds nothing.
        return (root, criteriaQuery, builder) -> new QueryPredicates(builder)
                .equal(root.get("serviceApiId"), query.getServiceApiId())
                .equal(root.get("routeId"), query.getRouteId())
                .like(root.get("serviceApiName"), query.getServiceApiName())
                .equal(root.get("serviceApiUrl"), query.getServiceApiUrl())
                .equal(root.get("requestMethod"), query.getRequestMethod())
                .toPredicate();
    }
}
