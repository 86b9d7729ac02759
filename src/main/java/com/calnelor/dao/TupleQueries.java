package com.calnelor.dao;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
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
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.springframework.data.jpa.repository.query.QueryUtils.toOrders;

/**
 * Queries that select only some attributes of an entity (each under its own name as alias),
 * filtered by a specification, and the mapping of such a tuple back onto a new entity.
 */
public final class TupleQueries {

    private TupleQueries() {
    }

    public static <T> List<Tuple> list(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Sort sort) {
        return query(entityManager, domainClass, spec, attributes, sort).getResultList();
    }

    public static <T> Page<Tuple> page(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Pageable pageable) {
        TypedQuery<Tuple> query = query(entityManager, domainClass, spec, attributes, pageable.getSort());
        if (pageable.isUnpaged()) {
            List<Tuple> content = query.getResultList();
            return PageableExecutionUtils.getPage(content, pageable, content::size);
        }
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        return PageableExecutionUtils.getPage(query.getResultList(), pageable,
                () -> count(entityManager, domainClass, spec));
    }

    /**
     * Sets each tuple element on a new instance of the type, by the element's alias.
     */
    public static <T> Function<Tuple, T> mapper(Class<T> type) {
        return tuple -> {
            T entity = BeanUtils.instantiateClass(type);
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
            for (TupleElement<?> element : tuple.getElements()) {
                wrapper.setPropertyValue(element.getAlias(), tuple.get(element));
            }
            return entity;
        };
    }

    private static <T> TypedQuery<Tuple> query(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                               Collection<String> attributes, Sort sort) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> query = builder.createTupleQuery();
        Root<T> root = query.from(domainClass);
        // relations are left-joined, so rows without the related entity stay
        List<Selection<?>> selections = attributes.stream()
                .map(attribute -> root.getModel().getAttribute(attribute).isAssociation()
                        ? root.join(attribute, JoinType.LEFT).alias(attribute)
                        : root.get(attribute).alias(attribute))
                .collect(Collectors.toList());
        query.multiselect(selections);
        Predicate predicate = spec == null ? null : spec.toPredicate(root, query, builder);
        if (predicate != null) {
            query.where(predicate);
        }
        if (sort != null && sort.isSorted()) {
            query.orderBy(toOrders(sort, root, builder));
        }
        return entityManager.createQuery(query);
    }

    private static <T> long count(EntityManager entityManager, Class<T> domainClass, Specification<T> spec) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> query = builder.createQuery(Long.class);
        Root<T> root = query.from(domainClass);
        Predicate predicate = spec == null ? null : spec.toPredicate(root, query, builder);
        if (predicate != null) {
            query.where(predicate);
        }
        query.select(query.isDistinct() ? builder.countDistinct(root) : builder.count(root));
        return entityManager.createQuery(query).getSingleResult();
    }
}
