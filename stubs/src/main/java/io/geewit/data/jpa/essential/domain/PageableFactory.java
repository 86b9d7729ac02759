package io.geewit.data.jpa.essential.domain;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Stand-in for the outside library's pageable helper, written from its callers:
 * {@code PageableFactory.ofDefaultSort(pageable, Sort.by(DESC, "createTime"))}.
 */
public final class PageableFactory {

    private PageableFactory() {
    }

    /**
     * Keeps the request's paging and sort; uses the default sort when the request has none.
     */
    public static Pageable ofDefaultSort(Pageable pageable, Sort defaultSort) {
        if (pageable == null || pageable.isUnpaged()) {
            return pageable;
        }
        if (pageable.getSort().isSorted()) {
            return pageable;
        }
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), defaultSort);
    }
}
