/*
 * Keeps the parentIds string of OrgStruct entities current by reacting to their save events.
 * afterSave fills the path of a newly inserted org. beforeSave recomputes the path before an
 * update and, when an existing path changes, schedules a rebuild of the whole tenant through
 * OrgParentIdsService. Both rely on buildParentIds, which reads the parent's stored path through
 * OrgStructDao.
 */
package com.calnelor.event.listener;

import com.calnelor.business.tenant.service.OrgParentIdsService;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps an org's parentIds path: its parent's path, then its own id and its type's separator.
 * A new org gets it once inserted (the id is known only then); an updated org gets it before the
 * update is written. When an update changes an existing path (the org moved), the tenant's paths
 * are rebuilt once the change is committed, so the org's descendants follow it.
 */
@Slf4j
@Component
public class OrgStructSaveEventListener {

    private final OrgStructDao orgStructDao;

    private final OrgParentIdsService orgParentIdsService;

    public OrgStructSaveEventListener(OrgStructDao orgStructDao, OrgParentIdsService orgParentIdsService) {
        this.orgStructDao = orgStructDao;
        this.orgParentIdsService = orgParentIdsService;
    }

    /**
     * The condition limits calls to OrgStruct sources; the generic parameter cannot do this,
     * because the event's type argument is erased at run time.
     */
    @EventListener(classes = EntityPostSaveEvent.class, condition = "event.source instanceof T(com.calnelor.entity.OrgStruct)")
    public void afterSave(EntityPostSaveEvent<OrgStruct> event) {
        if (RevisionMetadata.RevisionType.INSERT.equals(event.getRevisionType())) {
            OrgStruct org = (OrgStruct) event.getSource();
            // The entity changes after its insert, so the path reaches the row only on a later
            // flush of the managed entity. On that flush, beforeSave finds the path unchanged and
            // returns.
            org.setParentIds(buildParentIds(org));
        }
    }

    @EventListener(classes = EntityPreSaveEvent.class, condition = "event.source instanceof T(com.calnelor.entity.OrgStruct)")
    public void beforeSave(EntityPreSaveEvent<OrgStruct> event) {
        OrgStruct org = (OrgStruct) event.getSource();
        if (!RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType()) || org.getOrgId() == null) {
            return;
        }
        String parentIds = buildParentIds(org);
        if (parentIds.equals(org.getParentIds())) {
            return;
        }
        // A null path means the org is getting its first path rather than moving. For example,
        // going from null to P7 only sets the path, while going from P7 to Q7 also triggers the
        // rebuild.
        boolean moved = org.getParentIds() != null;
        org.setParentIds(parentIds);
        if (moved && org.getTenantId() != null) {
            log.info("org({}) moved, rebuilding the parentIds of tenant({})", org.getOrgId(), org.getTenantId());
            long tenantId = org.getTenantId();
            // Inside a transaction, the rebuild waits for commit, so it sees this org's new path
            // and does not run if the transaction rolls back. Without synchronization, it runs at
            // once, before this update is written.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        orgParentIdsService.rebuildParentIds(tenantId);
                    }
                });
            } else {
                orgParentIdsService.rebuildParentIds(tenantId);
            }
        }
    }

    /**
     * The parent is read through the persistence context (no flush), so a parent saved earlier in
     * the same transaction gives its path too.
     */
    private String buildParentIds(OrgStruct org) {
        StringBuilder builder = new StringBuilder();
        // A null or non-positive parent id is treated as a root, and so is a parent that is
        // missing or has no path. For example, org 42 under parent path P gives P + "42" +
        // separator, a root gives "42" + separator, and a null org type drops the separator.
        if (org.getParentId() != null && org.getParentId() > 0) {
            orgStructDao.findById(org.getParentId())
                    .map(OrgStruct::getParentIds)
                    .ifPresent(builder::append);
        }
        builder.append(org.getOrgId());
        if (org.getOrgType() != null) {
            builder.append(org.getOrgType().separator());
        }
        return builder.toString();
    }
}
