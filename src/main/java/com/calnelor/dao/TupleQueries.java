/*
 * Builds criteria tuple queries that select chosen attributes of an entity, each aliased by its
 * own name, filtered by a specification and sorted. list and page share query, which turns each
 * name into a selector expression, a left join or a plain path. page adds offset and limit, plus a
 * count query built from the same specification on a new root. mapper turns each tuple back into
 * an entity by those aliases, so attribute names must be bean property names of the target type.
 */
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
import javax.persistence.criteria.Expression;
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

    /**
     * Selects an attribute that is not one of the entity's own, such as the entity itself under a
     * name or a value of an entity it is not mapped to; null for the entity's own attributes.
     */
    @FunctionalInterface
    public interface Selector<T> {
        /**
         * Called once for each requested name before the entity's own attributes are tried;
         * returning null falls back to the attribute of that name on the root.
         */
        Expression<?> select(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder, String attribute);
    }

    public static <T> List<Tuple> list(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Sort sort) {
        return list(entityManager, domainClass, spec, attributes, sort, null);
    }

    public static <T> List<Tuple> list(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Sort sort, Selector<T> selector) {
        return query(entityManager, domainClass, spec, attributes, sort, selector).getResultList();
    }

    public static <T> Page<Tuple> page(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Pageable pageable) {
        return page(entityManager, domainClass, spec, attributes, pageable, null);
    }

    public static <T> Page<Tuple> page(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                       Collection<String> attributes, Pageable pageable, Selector<T> selector) {
        TypedQuery<Tuple> query = query(entityManager, domainClass, spec, attributes, pageable.getSort(), selector);
        // Unpaged: every row is read, and the total is the row count without any count query.
        if (pageable.isUnpaged()) {
            List<Tuple> content = query.getResultList();
            return PageableExecutionUtils.getPage(content, pageable, content::size);
        }
        // The offset is cast to int because the query takes an int. The count runs only when the
        // page cannot work out the total itself: a first page of size 20 that holds 7 rows gives a
        // total of 7 without counting.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        return PageableExecutionUtils.getPage(query.getResultList(), pageable,
                () -> count(entityManager, domainClass, spec));
    }

    /**
     * Sets each tuple element on a new instance of the type, by the element's alias; an element
     * that is an instance of the type itself is copied onto it first.
     */
    public static <T> Function<Tuple, T> mapper(Class<T> type) {
        return tuple -> {
            // The type needs a no-argument constructor for instantiateClass.
            T entity = BeanUtils.instantiateClass(type);
            // Whole-entity elements are copied first, so the single attributes set below overwrite
            // the values copied from them.
            tuple.getElements().stream().map(tuple::get).filter(type::isInstance)
                    .forEach(whole -> BeanUtils.copyProperties(whole, entity));
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
            for (TupleElement<?> element : tuple.getElements()) {
                // A null value is not an instance of the type, so the property of that alias is
                // set to null.
                if (!type.isInstance(tuple.get(element))) {
                    wrapper.setPropertyValue(element.getAlias(), tuple.get(element));
                }
            }
            return entity;
        };
    }

    private static <T> TypedQuery<Tuple> query(EntityManager entityManager, Class<T> domainClass, Specification<T> spec,
                                               Collection<String> attributes, Sort sort, Selector<T> selector) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> query = builder.createTupleQuery();
        Root<T> root = query.from(domainClass);
        // relations are left-joined, so rows without the related entity stay
        List<Selection<?>> selections = attributes.stream()
                .map(attribute -> {
                    // A selector answer takes priority and still gets the attribute name as its
                    // alias, so mapper finds it under that name.
                    Expression<?> selected = selector == null ? null : selector.select(root, query, builder, attribute);
                    if (selected != null) {
                        return selected.alias(attribute);
                    }
                    // getAttribute throws IllegalArgumentException for a name that the selector
                    // left alone and that is not an attribute of the entity; an association is
                    // joined so the related entity is selected whole.
                    return root.getModel().getAttribute(attribute).isAssociation()
                            ? root.join(attribute, JoinType.LEFT).alias(attribute)
                            : root.get(attribute).alias(attribute);
                })
                .collect(Collectors.toList());
        query.multiselect(selections);
        // A null specification, or one that gives a null predicate, leaves the query unfiltered.
        Predicate predicate = spec == null ? null : spec.toPredicate(root, query, builder);
        if (predicate != null) {
            query.where(predicate);
        }
        if (sort != null && sort.isSorted()) {
            // toOrders resolves each sort property as a path on this root, so sort properties must
            // be entity attributes, not selector aliases.
            query.orderBy(toOrders(sort, root, builder));
        }
        return entityManager.createQuery(query);
    }

    private static <T> long count(EntityManager entityManager, Class<T> domainClass, Specification<T> spec) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> query = builder.createQuery(Long.class);
        // A new root, so the specification is applied again to a query of its own; the selected
        // attributes and the sort play no part in the count.
        Root<T> root = query.from(domainClass);
        Predicate predicate = spec == null ? null : spec.toPredicate(root, query, builder);
        if (predicate != null) {
            query.where(predicate);
        }
        // isDistinct is true only if the specification set distinct on this count query, and then
        // distinct entities are counted.
        query.select(query.isDistinct() ? builder.countDistinct(root) : builder.count(root));
        return entityManager.createQuery(query).getSingleResult();
    }
}
