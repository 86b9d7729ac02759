/*
 * Builds the OrgStruct Specification from a query in layers. Plain fields go through
 * QueryPredicates, which skips unset ones. Fields that depend on other tables add id-in subqueries
 * against Tenant, Company or OrgUserRel. Path filters compare parentIds strings by prefix. Every
 * layer is and-joined at the end, so filters only narrow the result.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.TupleQueries;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.tenant.security.core.domain.OrgType;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.function.Function;

/**
 * Specifications of org lookups. Besides the plain fields: tenantCode, taxNum and
 * companyNameEqual go through the tenant and the company; rootOrg keeps the roots (parentId null
 * or 0); parentIds keeps that org's subtree and filterParentIds the orgs under any of the paths;
 * userId keeps the orgs the user is bound to, and for a tree query (tree) also every org below
 * them.
 */
public final class OrgQueryHelper {

    private OrgQueryHelper() {
    }

    public static Specification<OrgStruct> querySpecification(OrgModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            // Both ids and orgIds feed an in on orgId, so giving both keeps only ids found in both
            // lists. parentIds is a prefix match, so value "abc" keeps every org whose parentIds
            // starts with "abc".
            QueryPredicates predicates = new QueryPredicates(builder)
                    .equal(root.get("orgId"), query.getOrgId())
                    .in(root.get("orgId"), query.getIds())
                    .in(root.get("orgId"), query.getOrgIds())
                    .equal(root.get("tenantId"), query.getTenantId())
                    .equal(root.get("companyId"), query.getCompanyId())
                    .equal(root.get("orgCode"), query.getOrgCode())
                    .in(root.get("orgCode"), query.getOrgCodes())
                    .equal(root.get("orgName"), query.getOrgName())
                    .like(root.get("orgName"), query.getOrgNameLike())
                    .equal(root.get("status"), query.getStatus())
                    .equal(root.get("parentId"), query.getParentId())
                    .startsWith(root.get("parentIds"), query.getParentIds());
            if (StringUtils.isNotBlank(query.getOrgType())) {
                // The string is turned into an OrgType through valueOf before the comparison, so
                // the attribute is compared with the typed value and not with the raw text.
                predicates.add(builder.equal(root.get("orgType"), OrgType.valueOf(query.getOrgType())));
            }
            if (StringUtils.isNotBlank(query.getTenantCode())) {
                // The tenantCode subquery is and-joined with any tenantId equality. A tenantId and
                // a code naming different tenants therefore return nothing.
                Subquery<Long> tenantIds = criteriaQuery.subquery(Long.class);
                Root<Tenant> tenant = tenantIds.from(Tenant.class);
                tenantIds.select(tenant.get("tenantId")).where(builder.equal(tenant.get("tenantCode"), query.getTenantCode()));
                predicates.add(root.get("tenantId").in(tenantIds));
            }
            // taxNum and companyNameEqual share one company subquery. The inner QueryPredicates
            // drops whichever of them is blank, so either one alone or both together (and) pick
            // the companies.
            if (StringUtils.isNotBlank(query.getTaxNum()) || StringUtils.isNotBlank(query.getCompanyNameEqual())) {
                Subquery<Long> companyIds = criteriaQuery.subquery(Long.class);
                Root<Company> company = companyIds.from(Company.class);
                companyIds.select(company.get("companyId")).where(new QueryPredicates(builder)
                        .equal(company.get("taxNum"), query.getTaxNum())
                        .equal(company.get("companyName"), query.getCompanyNameEqual())
                        .toPredicate());
                predicates.add(root.get("companyId").in(companyIds));
            }
            if (Boolean.TRUE.equals(query.getRootOrg())) {
                // Roots are accepted with either a null parentId or 0, because both encodings
                // count as having no parent.
                predicates.add(builder.or(builder.isNull(root.get("parentId")), builder.equal(root.get("parentId"), 0L)));
            }
            if (query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty()) {
                // Each path becomes its own prefix like, and the likes are or-joined, so paths "a"
                // and "b" keep orgs under either one. Entries are not trimmed, and a blank entry
                // becomes "%", which matches every non-null parentIds.
                predicates.add(builder.or(query.getFilterParentIds().stream()
                        .map(parentIds -> builder.like(root.get("parentIds"), parentIds + "%"))
                        .toArray(Predicate[]::new)));
            }
            if (query.getUserId() != null) {
                // isTree() decides whether only the bound orgs are kept or also everything below
                // them. The result is one predicate that is and-joined like the others.
                predicates.add(userOrgs(root, criteriaQuery, builder, query.getUserId(), query.isTree()));
            }
            return predicates.toPredicate();
        };
    }

    /**
     * Same filters as {@link #querySpecification(OrgModel.Request.Query)}, for a single org.
     */
    public static Specification<OrgStruct> queryOneSpecification(OrgModel.Request.Query query) {
        // Returns the list specification unchanged, so orgNameLike and every other list filter
        // also apply to the single lookup.
        return querySpecification(query);
    }

    /**
     * Maps a tuple of the query's attributes (each under its own name) onto a new OrgStruct.
     */
    public static Function<Tuple, OrgStruct> tupleMapper(OrgModel.Request.Query query) {
        return TupleQueries.mapper(OrgStruct.class);
    }

    /**
     * the orgs the user is bound to; with subtrees, also the orgs under their paths
     */
    private static Predicate userOrgs(Root<OrgStruct> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder builder,
                                      Long userId, boolean subtrees) {
        // A single subquery object serves both modes; only its roots and its select differ.
        Subquery<Long> rels = criteriaQuery.subquery(Long.class);
        Root<OrgUserRel> rel = rels.from(OrgUserRel.class);
        if (!subtrees) {
            // Plain mode is orgId in (select orgStructId from OrgUserRel where userId = ?).
            rels.select(rel.get("orgStructId")).where(builder.equal(rel.get("userId"), userId));
            return root.get("orgId").in(rels);
        }
        // The second root pairs each relation row with the OrgStruct it names, through the orgId =
        // orgStructId equality below, so that the bound org's own parentIds can be read.
        Root<OrgStruct> userOrg = rels.from(OrgStruct.class);
        // The like reads the outer root, which makes this a correlated subquery checked for each
        // candidate org. If the bound org's parentIds is "abc", a candidate whose parentIds is
        // "abc" or "abcd" passes. rel.id is selected only because the subquery needs some column.
        rels.select(rel.get("id")).where(
                builder.equal(rel.get("userId"), userId),
                builder.equal(userOrg.get("orgId"), rel.get("orgStructId")),
                builder.like(root.get("parentIds"), builder.concat(userOrg.<String>get("parentIds"), "%")));
        // The exists holds when at least one org the user is bound to has a parentIds that
        // prefixes the candidate's.
        return builder.exists(rels);
    }
}
