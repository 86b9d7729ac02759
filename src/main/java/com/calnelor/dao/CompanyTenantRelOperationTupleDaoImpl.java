/*
 * Answers attribute-only queries on CompanyTenantRelOperation rows: findTuples returns a page of
 * tuples and findTuple returns one. Both hand the query's specification, the attribute names built
 * by attributes and the select method to the shared TupleQueries helpers; select is the selector
 * that turns one attribute name into a criteria expression. The host tenant values reach the
 * company's host tenant through left joins that leftJoin creates once per query and then reuses.
 */
package com.calnelor.dao;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.query.CompanyTenantRelOperationQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Root;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompanyTenantRelOperationTupleDaoImpl implements CompanyTenantRelOperationTupleDao {

    /**
     * Supplied through the constructor and used for every query this class builds; the class keeps
     * no other state.
     */
    private final EntityManager entityManager;

    public CompanyTenantRelOperationTupleDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Page<Tuple> findTuples(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable) {
        return TupleQueries.page(entityManager, CompanyTenantRelOperation.class,
                CompanyTenantRelOperationQueryHelper.querySpecification(query), attributes(query), pageable,
                CompanyTenantRelOperationTupleDaoImpl::select);
    }

    @Override
    public Tuple findTuple(CompanyTenantRelOperationModel.Request.Query query) {
        // An unpaged list with no sort is fetched and only its first row is kept.
        List<Tuple> tuples = TupleQueries.list(entityManager, CompanyTenantRelOperation.class,
                CompanyTenantRelOperationQueryHelper.querySpecification(query), attributes(query), Sort.unsorted(),
                CompanyTenantRelOperationTupleDaoImpl::select);
        // With no match the shared EmptyTuple is returned, so callers get a tuple whose reads are
        // all null rather than null itself; because the sort is unsorted, which of several matches
        // comes first is not fixed.
        return tuples.isEmpty() ? EmptyTuple.INSTANCE : tuples.get(0);
    }

    private static List<String> attributes(CompanyTenantRelOperationModel.Request.Query query) {
        List<String> attributes = new ArrayList<>();
        // operation is always listed first; each host tenant name follows only when its has-flag
        // on the query is set, e.g. only the id and name flags set give [operation, hostTenantId,
        // hostTenantName].
        attributes.add("operation");
        if (query.isHasHostTenantId()) {
            attributes.add("hostTenantId");
        }
        if (query.isHasHostTenantCode()) {
            attributes.add("hostTenantCode");
        }
        if (query.isHasHostTenantName()) {
            attributes.add("hostTenantName");
        }
        return attributes;
    }

    /**
     * "operation" selects the whole operation; the host tenant values come from the company's host
     * tenant, through one pair of left joins that every such value shares.
     */
    private static Expression<?> select(Root<CompanyTenantRelOperation> root, CriteriaQuery<?> query,
                                        CriteriaBuilder builder, String attribute) {
        switch (attribute) {
            case "operation":
                return root;
            case "hostTenantId":
                // Left joins keep operations whose company or host tenant is absent, and the value
                // then reads as null.
                return leftJoin(leftJoin(root, "company"), "hostTenant").get("tenantId");
            case "hostTenantCode":
                return leftJoin(leftJoin(root, "company"), "hostTenant").get("tenantCode");
            case "hostTenantName":
                return leftJoin(leftJoin(root, "company"), "hostTenant").get("tenantName");
            default:
                // Names other than these four give null.
                return null;
        }
    }

    /**
     * Looks among the joins already made from this From for a left join on the same attribute
     * before creating one; e.g. for hostTenantId then hostTenantCode, the first call adds the
     * company and hostTenant joins and the second finds both. An existing inner join on the
     * attribute does not match and is not reused.
     */
    private static Join<?, ?> leftJoin(From<?, ?> from, String attribute) {
        return from.getJoins().stream()
                .filter(join -> join.getJoinType() == JoinType.LEFT && attribute.equals(join.getAttribute().getName()))
                .findFirst()
                .orElseGet(() -> from.join(attribute, JoinType.LEFT));
    }

    /**
     * The row of no match: every alias reads as null.
     */
    private enum EmptyTuple implements Tuple {
        /**
         * Stateless singleton, so one instance serves every empty result.
         */
        INSTANCE;

        @Override
        public <X> X get(TupleElement<X> tupleElement) {
            return null;
        }

        @Override
        public <X> X get(String alias, Class<X> type) {
            return null;
        }

        @Override
        public Object get(String alias) {
            return null;
        }

        /**
         * Reads by index also give null for any index instead of throwing, and toArray and
         * getElements report no elements.
         */
        @Override
        public <X> X get(int i, Class<X> type) {
            return null;
        }

        @Override
        public Object get(int i) {
            return null;
        }

        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @Override
        public List<TupleElement<?>> getElements() {
            return Collections.emptyList();
        }
    }
}
