package io.geewit.data.jpa.essential.search;

import lombok.Getter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside library's search filter, written from its callers: one condition
 * (property, operator, value), built directly or parsed from {@code OPERATOR_property} keys.
 */
@Getter
public class SearchFilter {

    private final String fieldName;
    private final Operator operator;
    private final Object value;

    public SearchFilter(String fieldName, Operator operator, Object value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    public static SearchFilter build(String fieldName, Operator operator, Object value) {
        return new SearchFilter(fieldName, operator, value);
    }

    /**
     * Parses keys such as {@code EQ_username} or {@code LIKE_email}; blank values are skipped.
     */
    public static Collection<SearchFilter> parse(Map<String, Object> searchParams) {
        List<SearchFilter> filters = new ArrayList<>();
        if (searchParams == null) {
            return filters;
        }
        for (Map.Entry<String, Object> entry : searchParams.entrySet()) {
            Object value = entry.getValue();
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))
                    || (value instanceof Object[] && ArrayUtils.isEmpty((Object[]) value))) {
                continue;
            }
            String[] names = StringUtils.split(entry.getKey(), "_", 2);
            if (names == null || names.length != 2) {
                throw new IllegalArgumentException(entry.getKey() + " is not a valid search filter name");
            }
            filters.add(new SearchFilter(names[1], Operator.valueOf(names[0].toUpperCase()), value));
        }
        return filters;
    }
}
