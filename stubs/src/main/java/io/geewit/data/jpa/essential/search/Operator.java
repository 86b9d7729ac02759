package io.geewit.data.jpa.essential.search;

/**
 * Stand-in for the outside library's search operators, written from its callers: the prefix of a
 * {@code search_} parameter ({@code EQ_username}, {@code LIKE_email}) and {@code Operator.IN}.
 */
public enum Operator {
    EQ, NE, LIKE, GT, LT, GTE, LTE, IN
}
