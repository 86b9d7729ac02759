package io.geewit.data.jpa.essential.search;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the outside library's specification builder, written from its callers: turns
 * {@link SearchFilter}s into one {@link Specification} (all conditions joined with and).
 * Property names may be dotted paths; values are converted to the property's type.
 */
public final class DynamicSpecifications {

    private static final ConversionService CONVERSION = DefaultConversionService.getSharedInstance();

    private DynamicSpecifications() {
    }

    public static <T> Specification<T> bySearchFilter(Collection<SearchFilter> filters) {
        return (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (filters != null) {
                for (SearchFilter filter : filters) {
                    predicates.add(toPredicate(root, builder, filter));
                }
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Predicate toPredicate(Root<T> root, CriteriaBuilder builder, SearchFilter filter) {
        Path path = root;
        for (String name : StringUtils.split(filter.getFieldName(), '.')) {
            path = path.get(name);
        }
        Class<?> type = path.getJavaType();
        switch (filter.getOperator()) {
            case EQ:
                return builder.equal(path, convert(filter.getValue(), type));
            case NE:
                return builder.notEqual(path, convert(filter.getValue(), type));
            case LIKE:
                return builder.like(path.as(String.class), "%" + filter.getValue() + "%");
            case GT:
                return builder.greaterThan(path, (Comparable) convert(filter.getValue(), type));
            case LT:
                return builder.lessThan(path, (Comparable) convert(filter.getValue(), type));
            case GTE:
                return builder.greaterThanOrEqualTo(path, (Comparable) convert(filter.getValue(), type));
            case LTE:
                return builder.lessThanOrEqualTo(path, (Comparable) convert(filter.getValue(), type));
            case IN:
                return path.in(values(filter.getValue()).stream().map(v -> convert(v, type)).collect(Collectors.toList()));
            default:
                throw new IllegalArgumentException("unsupported operator " + filter.getOperator());
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof String) {
            return Arrays.asList(StringUtils.split((String) value, ','));
        }
        return Arrays.asList(value);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value) || !CONVERSION.canConvert(value.getClass(), type)) {
            return value;
        }
        return CONVERSION.convert(value, type);
    }
}
