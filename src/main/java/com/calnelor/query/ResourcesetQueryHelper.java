/*
 * Builds Resourceset Specifications from the plain fields through QueryPredicates. resourceId and
 * roleId each add a resourcesetId-in subquery, over ResourcesetResourceRel and over
 * RoleResourcesetRel. All parts are and-joined, so both filters together keep only sets that hold
 * the resource and are bound to the role.
 */
package com.calnelor.query;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.RoleResourcesetRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Specifications of resource set lookups. resourceId keeps the sets holding that resource, roleId
 * the sets bound to the role.
 */
public final class ResourcesetQueryHelper {

    private ResourcesetQueryHelper() {
    }

    /**
     * Set name contains the query's resourcesetName; the other fields are equal.
     */
    public static Specification<Resourceset> querySpecification(ResourcesetModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("resourcesetId"), query.getResourcesetId())
                    .equal(root.get("appId"), query.getAppId())
                    .equal(root.get("resourcesetCode"), query.getResourcesetCode())
                    .like(root.get("resourcesetName"), query.getResourcesetName())
                    .equal(root.get("status"), query.getStatus());
            // This subquery reads set ids from the resource relation, so a resource that is in no
            // set makes the result empty.
            if (query.getResourceId() != null) {
                Subquery<Long> setIds = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = setIds.from(ResourcesetResourceRel.class);
                setIds.select(rel.get("resourcesetId")).where(builder.equal(rel.get("resourceId"), query.getResourceId()));
                predicates.add(root.get("resourcesetId").in(setIds));
            }
            if (query.getRoleId() != null) {
                Subquery<Long> setIds = criteriaQuery.subquery(Long.class);
                Root<RoleResourcesetRel> rel = setIds.from(RoleResourcesetRel.class);
                // The role relation stores the set id in its resousesetId column, and that column
                // is what gets compared with resourcesetId.
                setIds.select(rel.get("resousesetId")).where(builder.equal(rel.get("roleId"), query.getRoleId()));
                predicates.add(root.get("resourcesetId").in(setIds));
            }
            return predicates.toPredicate();
        };
    }
}
