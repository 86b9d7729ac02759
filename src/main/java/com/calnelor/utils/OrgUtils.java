/*
 * Reads and reduces parentIds paths. Every id in a path is closed by its separator, so a path that
 * starts with another lies in that other's subtree. compressParentIdsCollection relies on this;
 * the separator also keeps "1#" from matching "10#".
 */
package com.calnelor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for an org's parentIds path: the ids from the root down to the org itself, each
 * followed by its org type's separator, e.g. "10#25-".
 */
public class OrgUtils {

    private OrgUtils() {
    }

    /**
     * The org ids on a parentIds path, root first. A blank path gives an empty (mutable) set.
     */
    public static Set<Long> findOrgIdInParentIds(String parentIds) {
        // LinkedHashSet keeps the root-first order and drops an id that repeats.
        Set<Long> orgIds = new LinkedHashSet<>();
        if (parentIds == null) {
            return orgIds;
        }
        // Ids are the runs of digits; whatever stands between them is a separator.
        for (String part : parentIds.split("\\D+")) {
            if (!part.isEmpty()) {
                // "10#25-" yields 10, then 25. A leading separator produces an empty first part,
                // which is skipped. A digit run beyond the long range makes Long.valueOf throw
                // NumberFormatException.
                orgIds.add(Long.valueOf(part));
            }
        }
        return orgIds;
    }

    /**
     * Drops every path that lies under another path of the collection, so each branch is kept
     * once by its topmost path. A null collection is returned as is.
     */
    public static Set<String> compressParentIdsCollection(Collection<String> parentIdsCollection) {
        if (parentIdsCollection == null) {
            return null;
        }
        // Sorted, a path comes before every path that extends it.
        List<String> sorted = new ArrayList<>(new HashSet<>(parentIdsCollection));
        // The set already dropped duplicates, so one remove(null) clears any null, which
        // Collections.sort would otherwise throw on.
        sorted.remove(null);
        Collections.sort(sorted);
        Set<String> compressed = new HashSet<>();
        for (String parentIds : sorted) {
            // Example: {"10#25-", "10#", "11$"} sorts to "10#", "10#25-", "11$" and keeps "10#"
            // and "11$".
            if (compressed.stream().noneMatch(parentIds::startsWith)) {
                compressed.add(parentIds);
            }
        }
        return compressed;
    }
}
