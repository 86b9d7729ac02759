/*
 * Implements RoleQueryDao over the injected EntityManager. findTuples hands the role
 * specification, the requested attributes and the select callback to TupleQueries. select turns an
 * attribute name into an expression: the whole role or a correlated subquery for the name of its
 * package or app. The two exports build JPQL strings, and exportQuery extends them with an
 * optional role-id filter and an order before binding parameters. Both exports are limited to one
 * tenant and use inner joins, so they give one row per role-and-relation pair and leave out roles
 * with no relation.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleModel;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.entity.App;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.ServicePackage;
import com.calnelor.query.RoleQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.List;

public class RoleQueryDaoImpl implements RoleQueryDao {

    private final EntityManager entityManager;

    public RoleQueryDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Page<Tuple> findTuples(RoleModel.Request.Query query, Pageable pageable) {
        return TupleQueries.page(entityManager, Role.class, RoleQueryHelper.querySpecification(query),
                query.getAttributes(), pageable, RoleQueryDaoImpl::select);
    }

    /**
     * "role" selects the whole role; "servicePackageName" and "appName" the names of the service
     * package that the (preset) role is bound to and of that package's app.
     */
    private static Expression<?> select(Root<Role> root, CriteriaQuery<?> query, CriteriaBuilder builder, String attribute) {
        // role returns the root itself, so the tuple carries the whole Role entity.
        if ("role".equals(attribute)) {
            return root;
        }
        // Any other attribute name gets null, meaning this callback offers no expression for it.
        if (!"servicePackageName".equals(attribute) && !"appName".equals(attribute)) {
            return null;
        }
        // A correlated scalar subquery tied to the outer role through root id. It must produce at
        // most one row per role, and it gives null for a role bound to no package.
        Subquery<String> name = query.subquery(String.class);
        Root<RoleServicePackage> rel = name.from(RoleServicePackage.class);
        // Two roots in one subquery form a cross join, and the bound predicate narrows it to the
        // role-link-package chain.
        Root<ServicePackage> servicePackage = name.from(ServicePackage.class);
        Predicate bound = builder.and(builder.equal(rel.get("roleId"), root.get("id")),
                builder.equal(servicePackage.get("servicePackageId"), rel.get("servicePackageId")));
        if ("servicePackageName".equals(attribute)) {
            return name.select(servicePackage.get("servicePackageName")).where(bound);
        }
        // appName adds App as a third root joined on appId. A package whose app has no row yields
        // nothing, so the name comes back null.
        Root<App> app = name.from(App.class);
        return name.select(app.get("appName")).where(bound, builder.equal(app.get("appId"), servicePackage.get("appId")));
    }

    @Override
    public List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query, Sort sort) {
        // Comma joins act as inner joins, so roles without any resource set are not exported.
        String jpql = "select new com.calnelor.domain.tenant.RoleExportDto(r.code, r.name, r.roleDesc,"
                + " s.resourcesetCode, s.resourcesetName)"
                + " from Role r, RoleResourcesetRel rr, Resourceset s"
                + " where rr.roleId = r.id and s.resourcesetId = rr.resousesetId and r.tenantId = :tenantId";
        return exportQuery(jpql, RoleExportDto.class, tenantId, query, sort).getResultList();
    }

    @Override
    public List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId, RoleModel.Request.Export query, Sort sort) {
        // Account is left-joined, so users without an account still appear with null username,
        // email and phone.
        String jpql = "select new com.calnelor.domain.tenant.RoleRelAccountExportDto(r.code, r.name,"
                + " a.username, a.email, a.telPhone, u.userName, u.userCode)"
                + " from Role r, RoleUserRel ru, User u left join Account a on a.accountId = u.accountId"
                + " where ru.roleId = r.id and u.id = ru.userId and r.tenantId = :tenantId";
        return exportQuery(jpql, RoleRelAccountExportDto.class, tenantId, query, sort).getResultList();
    }

    private <T> TypedQuery<T> exportQuery(String jpql, Class<T> type, Long tenantId, RoleModel.Request.Export query, Sort sort) {
        // A null query, null roleIds and an empty list all mean every role of the tenant; the
        // empty case exports all roles rather than none.
        boolean byRoleIds = query != null && query.getRoleIds() != null && !query.getRoleIds().isEmpty();
        StringBuilder builder = new StringBuilder(jpql);
        if (byRoleIds) {
            builder.append(" and r.id in :roleIds");
        }
        // With no usable sort, rows are ordered by role id so each role's rows stay together.
        // Otherwise QueryUtils.applySorting appends an order by on the sort's properties with the
        // alias r; for example, Sort.by("name") yields order by r.name asc.
        String ordered = sort == null || sort.isUnsorted() ? builder.append(" order by r.id").toString()
                : QueryUtils.applySorting(builder.toString(), sort, "r");
        TypedQuery<T> typedQuery = entityManager.createQuery(ordered, type)
                .setParameter("tenantId", tenantId);
        if (byRoleIds) {
            // This is bound only when the clause was appended, because JPA rejects a parameter
            // name that the query string does not contain.
            typedQuery.setParameter("roleIds", query.getRoleIds());
        }
        return typedQuery;
    }
}
