/*
 * Pages the users bound to orgs through one JPQL query. The query joins a fixed select, a fixed
 * from clause with its joins, and a where tail of optional conditions. Each public method fills a
 * Conditions with its filters and hands it to page. page runs the row query and, when needed, a
 * count over the same tail and parameters. A filter whose value is null or blank is left out, not
 * matched against null.
 */
package com.calnelor.dao.user;

import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.dto.user.OrgUserDTO;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.support.PageableExecutionUtils;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages of the users bound to an org: to the org itself ("current"), or to any org on or below
 * the org's path ("belong", the bo's parentIds). One row per user and org.
 */
@Repository
public class OrgUserExtendDao {

    private static final String SELECT = "select new com.calnelor.dto.user.OrgUserDTO(u.id, u.tenantId, u.accountId,"
            + " u.userCode, u.userName, u.userNumber, u.userPhone, u.userEmailAddr, u.status, o.orgId, o.orgCode, o.orgName,"
            + " u.createTime)";
    /**
     * Already ends in a where holding the join conditions, so each extra condition is appended
     * with and.
     */
    private static final String FROM = " from OrgUserRel r, User u, OrgStruct o where u.id = r.userId and o.orgId = r.orgStructId";

    private final EntityManager entityManager;

    public OrgUserExtendDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public Page<OrgUserDTO> pageByCurrentOrg(Pageable pageable, OrgUserBO bo) {
        Conditions conditions = new Conditions();
        // With a null orgId only the tenant filter is left, so the page lists every user-org row
        // of the tenant; with both values null it lists all rows.
        conditions.add("r.tenantId = :tenantId", "tenantId", bo.getTenantId());
        conditions.add("r.orgStructId = :orgId", "orgId", bo.getOrgId());
        return page(pageable, conditions);
    }

    public Page<OrgUserDTO> pageByBelongOrg(Pageable pageable, OrgUserBO bo) {
        Conditions conditions = new Conditions();
        conditions.add("r.tenantId = :tenantId", "tenantId", bo.getTenantId());
        // A prefix match: every org whose parentIds starts with the bo's value is included.
        conditions.add("o.parentIds like :parentIds", "parentIds", bo.getParentIds() + "%");
        return page(pageable, conditions);
    }

    /**
     * queryType 1: the org of orgId, 2: of orgCode, 3: of orgName
     */
    public Page<OrgUserDTO> pageByCurrentOrgQueryType(Pageable pageable, OrgUserComplexBO bo) {
        Conditions conditions = complexConditions(bo);
        Integer queryType = bo.getQueryType();
        // A null queryType, or any value but 2 and 3, matches on orgId; a null or blank code, name
        // or id drops the org filter altogether.
        if (queryType != null && queryType == 2) {
            conditions.add("o.orgCode = :orgCode", "orgCode", bo.getOrgCode());
        } else if (queryType != null && queryType == 3) {
            conditions.add("o.orgName = :orgName", "orgName", bo.getOrgName());
        } else {
            conditions.add("o.orgId = :orgId", "orgId", bo.getOrgId());
        }
        return page(pageable, conditions);
    }

    public Page<OrgUserDTO> pageByBelongOrgQueryType(Pageable pageable, OrgUserComplexBO bo) {
        Conditions conditions = complexConditions(bo);
        conditions.add("o.parentIds like :parentIds", "parentIds", bo.getParentIds() + "%");
        return page(pageable, conditions);
    }

    /**
     * the tenant and the users' creation time range, where set
     */
    private Conditions complexConditions(OrgUserComplexBO bo) {
        Conditions conditions = new Conditions();
        conditions.add("r.tenantId = :tenantId", "tenantId", bo.getTenantId());
        // Each bound is optional on its own, so a begin date alone gives an open-ended range; both
        // bounds are inclusive.
        conditions.add("u.createTime >= :createdDateBegin", "createdDateBegin", bo.getCreatedDateBegin());
        conditions.add("u.createTime <= :createdDateEnd", "createdDateEnd", bo.getCreatedDateEnd());
        return conditions;
    }

    private Page<OrgUserDTO> page(Pageable pageable, Conditions conditions) {
        String where = conditions.where();
        // Ordering by relation id keeps the row order the same from one call to the next.
        TypedQuery<OrgUserDTO> query = entityManager.createQuery(SELECT + FROM + where + " order by r.id", OrgUserDTO.class);
        conditions.params.forEach(query::setParameter);
        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset());
            query.setMaxResults(pageable.getPageSize());
        }
        // The count runs only when the page cannot work out the total; it counts relation rows,
        // which matches the one row per user and org.
        return PageableExecutionUtils.getPage(query.getResultList(), pageable, () -> {
            TypedQuery<Long> count = entityManager.createQuery("select count(r)" + FROM + where, Long.class);
            conditions.params.forEach(count::setParameter);
            return count.getSingleResult();
        });
    }

    /**
     * The conditions whose value is set (blank strings count as not set), joined with and.
     */
    private static final class Conditions {
        private final List<String> clauses = new ArrayList<>();
        private final Map<String, Object> params = new HashMap<>();

        void add(String clause, String name, Object value) {
            // Blank means empty or whitespace only; values that are not strings, such as ids and
            // dates, are kept whenever they are not null.
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                return;
            }
            clauses.add(clause);
            // The clause's named parameter must equal name, or setParameter fails.
            params.put(name, value);
        }

        String where() {
            // Tenant 7 and org 3 give " and r.tenantId = :tenantId and r.orgStructId = :orgId"; no
            // conditions give an empty tail.
            return clauses.isEmpty() ? "" : " and " + String.join(" and ", clauses);
        }
    }
}
