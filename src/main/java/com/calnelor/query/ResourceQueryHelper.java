/*
 * Builds Resource Specifications in which plain fields go through QueryPredicates and each
 * relation filter adds its own resourceId-in subquery. Resource sets are resolved through
 * ResourcesetResourceRel, roles through RoleResourcesetRel joined to that table, and APIs through
 * ResourceApiRel. All parts are and-joined, so combined filters intersect. For example, a roleId
 * with a serviceApiId keeps only resources that are both in the role's sets and bound to that API.
 */
package com.calnelor.query;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.RoleResourcesetRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Specifications of resource (resource code) lookups. resourcesetId(s) keep the resources of those
 * resource sets, roleId those of the role's resource sets, serviceApiId those bound to the API.
 */
public final class ResourceQueryHelper {

    private ResourceQueryHelper() {
    }

    /**
     * Resource name contains the query's resourceName; the other fields are equal.
     */
    public static Specification<Resource> querySpecification(ResourceModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("resourceId"), query.getResourceId())
                    .equal(root.get("parentId"), query.getParentId())
                    .equal(root.get("appId"), query.getAppId())
                    .equal(root.get("resourceCode"), query.getResourceCode())
                    .like(root.get("resourceName"), query.getResourceName())
                    .equal(root.get("status"), query.getStatus());
            // bySets is true only for a non-null, non-empty list, so an empty resourcesetIds alone
            // does not start a subquery.
            boolean bySets = query.getResourcesetIds() != null && !query.getResourcesetIds().isEmpty();
            if (query.getResourcesetId() != null || bySets) {
                Subquery<Long> resourceIds = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = resourceIds.from(ResourcesetResourceRel.class);
                // The single id and the list apply to the same relation row. Given both, a set
                // must equal resourcesetId and also be in the list, so an id missing from the list
                // yields nothing.
                resourceIds.select(rel.get("resourceId")).where(new QueryPredicates(builder)
                        .equal(rel.get("resourcesetId"), query.getResourcesetId())
                        .in(rel.get("resourcesetId"), query.getResourcesetIds())
                        .toPredicate());
                predicates.add(root.get("resourceId").in(resourceIds));
            }
            if (query.getRoleId() != null) {
                Subquery<Long> resourceIds = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = resourceIds.from(ResourcesetResourceRel.class);
                Root<RoleResourcesetRel> roleRel = resourceIds.from(RoleResourcesetRel.class);
                // Two roots with an equality form the join from role to set to resource: every
                // resource in any set bound to the role is selected. The role relation's set
                // column is named resousesetId.
                resourceIds.select(rel.get("resourceId")).where(
                        builder.equal(roleRel.get("roleId"), query.getRoleId()),
                        builder.equal(rel.get("resourcesetId"), roleRel.get("resousesetId")));
                predicates.add(root.get("resourceId").in(resourceIds));
            }
            if (query.getServiceApiId() != null) {
                Subquery<Long> resourceIds = criteriaQuery.subquery(Long.class);
                Root<ResourceApiRel> rel = resourceIds.from(ResourceApiRel.class);
                // Only resources linked to the API through ResourceApiRel pass; a resource with no
                // such link is dropped.
                resourceIds.select(rel.get("resourceId")).where(builder.equal(rel.get("serviceApiId"), query.getServiceApiId()));
                predicates.add(root.get("resourceId").in(resourceIds));
            }
            return predicates.toPredicate();
        };
    }
}
