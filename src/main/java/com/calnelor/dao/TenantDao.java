/*
 * Reads tenants by code, id or account, and reads their audit revisions. findComparedRevisions
 * loads every revision of one tenant and pairs each with the one before it. It then orders and
 * pages that list in memory, so the page's total is the number of revisions.
 */
package com.calnelor.dao;

import com.calnelor.entity.Tenant;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.history.Revision;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.query.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface TenantDao extends JpaRepository<Tenant, Long>, JpaSpecificationExecutor<Tenant>,
        RevisionRepository<Tenant, Long, Integer> {

    Tenant findByTenantCode(String tenantCode);

    @Query("select t.tenantId from Tenant t where t.tenantCode = :tenantCode")
    Long findTenantIdByTenantCode(@Param("tenantCode") String tenantCode);

    /**
     * the tenants the account has users in
     */
    @Query("select distinct t from Tenant t, User u where u.tenantId = t.tenantId and u.accountId = :accountId")
    List<Tenant> listTenantByAccountId(@Param("accountId") Long accountId);

    /**
     * tenantId -> tenant, for the tenants found
     */
    default Map<Long, Tenant> findTenantMapByTenantIds(Collection<Long> tenantIds) {
        // Only ids that were found become keys; an id with no tenant is simply absent, so the map
        // can have fewer keys than the ids given.
        return findAllById(tenantIds).stream()
                .collect(Collectors.toMap(Tenant::getTenantId, Function.identity()));
    }

    /**
     * A page of the tenant's revisions, each compared with the revision before it. Only the
     * revision order of the pageable's sort counts.
     */
    default Page<ComparedRevision<Tenant, String>> findComparedRevisions(Long tenantId, Pageable pageable) {
        // The whole history is loaded whatever the page size. previous maps each revision number
        // to the entity at the list position before it: for revisions 1, 2 and 3 it holds 2 to the
        // tenant at 1 and 3 to the tenant at 2. Revision 1 has no entry, so it is compared with
        // null.
        List<Revision<Integer, Tenant>> all = findRevisions(tenantId).getContent();
        Map<Integer, Tenant> previous = new HashMap<>();
        for (int i = 1; i < all.size(); i++) {
            previous.put(all.get(i).getRequiredRevisionNumber(), all.get(i - 1).getEntity());
        }
        // A sort with no revision order counts as ascending, and any other property of the sort is
        // dropped.
        boolean descending = RevisionSort.getRevisionDirection(pageable.getSort()).isDescending();
        Pageable revisionPageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(),
                descending ? RevisionSort.desc() : RevisionSort.asc());
        List<Revision<Integer, Tenant>> ordered = new ArrayList<>(all);
        if (descending) {
            Collections.reverse(ordered);
        }
        // Example: five revisions, descending, page 1 of size 2 gives ordered 5,4,3,2,1; skipping
        // 2 leaves 3 and 2, and the page reports 5 in total.
        List<ComparedRevision<Tenant, String>> content = ordered.stream()
                .skip(revisionPageable.getOffset())
                .limit(revisionPageable.getPageSize())
                .map(revision -> ComparedRevision.compare(revision, previous.get(revision.getRequiredRevisionNumber())))
                .collect(Collectors.toList());
        return new PageImpl<>(content, revisionPageable, all.size());
    }
}
