/*
 * Collects optional conditions for one criteria query. The equal, in, like and startsWith methods
 * each add a predicate only when their value is set, and they return this so calls can be chained.
 * add appends a predicate without any check. toPredicate and toOrPredicate combine everything
 * collected so far, so they must be called after all conditions have been added.
 */
package com.calnelor.query;

import org.apache.commons.lang3.StringUtils;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The predicates of one query, each added only when its value is set (not null, not blank, not
 * an empty collection); joined with and, or with or.
 */
final class QueryPredicates {

    /**
     * The builder of the query being built; every predicate in the list must come from it.
     */
    private final CriteriaBuilder builder;
    /**
     * The conditions in the order they were added. The list only grows and is never cleared.
     */
    private final List<Predicate> predicates = new ArrayList<>();

    QueryPredicates(CriteriaBuilder builder) {
        this.builder = builder;
    }

    QueryPredicates equal(Path<?> path, Object value) {
        // Only null and blank strings count as unset, so a numeric 0 or a false Boolean still adds
        // a condition.
        if (isSet(value)) {
            predicates.add(builder.equal(path, value));
        }
        return this;
    }

    QueryPredicates in(Path<?> path, Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            // A null or empty collection is skipped because an in over no values would match
            // nothing.
            predicates.add(path.in(values));
        }
        return this;
    }

    /**
     * contains the value
     */
    QueryPredicates like(Path<String> path, String value) {
        if (StringUtils.isNotBlank(value)) {
            // The value is trimmed before the % wrapping, so " ab " looks for "%ab%" and not "% ab
            // %".
            predicates.add(builder.like(path, "%" + value.trim() + "%"));
        }
        return this;
    }

    /**
     * starts with the value
     */
    QueryPredicates startsWith(Expression<String> expression, String value) {
        if (StringUtils.isNotBlank(value)) {
            // Unlike like, the value is not trimmed, so trailing spaces stay part of the prefix.
            predicates.add(builder.like(expression, value + "%"));
        }
        return this;
    }

    QueryPredicates add(Predicate predicate) {
        // Nothing is checked here; callers build predicates such as subqueries themselves and
        // decide when to add them.
        predicates.add(predicate);
        return this;
    }

    Predicate toPredicate() {
        // An and over zero predicates is always true, so an empty query matches every row.
        return builder.and(predicates.toArray(new Predicate[0]));
    }

    /**
     * none added matches nothing
     */
    Predicate toOrPredicate() {
        return builder.or(predicates.toArray(new Predicate[0]));
    }

    static boolean isSet(Object value) {
        // A String is unset when StringUtils.isBlank holds; any other non-null object is set.
        return value != null && !(value instanceof String && StringUtils.isBlank((String) value));
    }
}
