package com.calnelor.dao;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.query.CompanyTenantRelOperationQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.support.PageableExecutionUtils;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.springframework.data.jpa.repository.query.QueryUtils.toOrders;

public class CompanyTenantRelOperationTupleDaoImpl implements CompanyTenantRelOperationTupleDao {

    private final EntityManager entityManager;

    public CompanyTenantRelOperationTupleDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Page<Tuple> findTuples(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable) {
        TypedQuery<Tuple> typedQuery = query(query, pageable.getSort());
        if (pageable.isPaged()) {
            typedQuery.setFirstResult((int) pageable.getOffset());
            typedQuery.setMaxResults(pageable.getPageSize());
        }
        Specification<CompanyTenantRelOperation> specification = CompanyTenantRelOperationQueryHelper.querySpecification(query);
        return PageableExecutionUtils.getPage(typedQuery.getResultList(), pageable,
                () -> count(specification));
    }

    @Override
    public Tuple findTuple(CompanyTenantRelOperationModel.Request.Query query) {
        List<Tuple> tuples = query(query, Sort.unsorted()).setMaxResults(1).getResultList();
        return tuples.isEmpty() ? EmptyTuple.INSTANCE : tuples.get(0);
    }

    private TypedQuery<Tuple> query(CompanyTenantRelOperationModel.Request.Query query, Sort sort) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> criteriaQuery = builder.createTupleQuery();
        Root<CompanyTenantRelOperation> root = criteriaQuery.from(CompanyTenantRelOperation.class);
        Join<?, ?> hostTenant = root.join("company", JoinType.LEFT).join("hostTenant", JoinType.LEFT);
        List<Selection<?>> selections = new ArrayList<>();
        selections.add(root.alias("operation"));
        if (query.isHasHostTenantId()) {
            selections.add(hostTenant.get("tenantId").alias("hostTenantId"));
        }
        if (query.isHasHostTenantCode()) {
            selections.add(hostTenant.get("tenantCode").alias("hostTenantCode"));
        }
        if (query.isHasHostTenantName()) {
            selections.add(hostTenant.get("tenantName").alias("hostTenantName"));
        }
        criteriaQuery.multiselect(selections);
        Predicate predicate = CompanyTenantRelOperationQueryHelper.querySpecification(query)
                .toPredicate(root, criteriaQuery, builder);
        if (predicate != null) {
            criteriaQuery.where(predicate);
        }
        if (sort.isSorted()) {
            criteriaQuery.orderBy(toOrders(sort, root, builder));
        }
        return entityManager.createQuery(criteriaQuery);
    }

    private long count(Specification<CompanyTenantRelOperation> specification) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteriaQuery = builder.createQuery(Long.class);
        Root<CompanyTenantRelOperation> root = criteriaQuery.from(CompanyTenantRelOperation.class);
        Predicate predicate = specification.toPredicate(root, criteriaQuery, builder);
        if (predicate != null) {
            criteriaQuery.where(predicate);
        }
        criteriaQuery.select(builder.count(root));
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * The row of no match: every alias reads as null.
     */
    private enum EmptyTuple implements Tuple {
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
