/*
 * Copies a parent org's virtual-org relations onto a child org on a background thread. It reads
 * the parent's relations and the child's existing relations through OrgVirtualDao, compares them
 * by virtual org code, and saves only the missing ones. Reruns therefore add nothing twice.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgVirtual;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Relations between virtual orgs and the orgs of the tree.
 */
@Service
public class OrgVirtualOrgStructService {
    private static final Logger logger = LoggerFactory.getLogger(OrgVirtualOrgStructService.class);

    private final OrgVirtualDao orgVirtualDao;

    public OrgVirtualOrgStructService(OrgVirtualDao orgVirtualDao) {
        this.orgVirtualDao = orgVirtualDao;
    }

    /**
     * 异步关联上级组织的虚拟组织: the org is related to every virtual org its parent is related to,
     * unless it already is (same virtual org code).
     */
    @Async("threadPoolTaskExecutor")
    public void asyncRelateParentOrgVirtual(OrgStruct orgStruct) {
        // A missing org, a missing org id, or a parent id that is null or not positive (treated as
        // having no parent) ends the task silently. This method runs asynchronously, so the caller
        // would not see an exception anyway.
        if (orgStruct == null || orgStruct.getOrgId() == null || orgStruct.getParentId() == null || orgStruct.getParentId() <= 0) {
            return;
        }
        // When the parent has no virtual orgs there is nothing to copy, and the child's own
        // relations are never queried.
        List<OrgVirtual> parentVirtuals = orgVirtualDao.findByOrgStructId(orgStruct.getParentId());
        if (parentVirtuals.isEmpty()) {
            return;
        }
        // Codes the child already holds. For example, parent codes {A, B} and child codes {B}
        // leave only A to insert, so a repeated call inserts nothing.
        Set<String> relatedCodes = orgVirtualDao.findByOrgStructId(orgStruct.getOrgId()).stream()
                .map(OrgVirtual::getOrgVirtualCode).collect(Collectors.toSet());
        List<OrgVirtual> insertings = parentVirtuals.stream()
                .filter(parentVirtual -> !relatedCodes.contains(parentVirtual.getOrgVirtualCode()))
                .map(parentVirtual -> {
                    // The new relation takes the child's tenant and org id but the parent
                    // relation's code, name and status, so a disabled relation on the parent stays
                    // disabled on the child.
                    OrgVirtual orgVirtual = new OrgVirtual();
                    orgVirtual.setTenantId(orgStruct.getTenantId());
                    orgVirtual.setOrgStructId(orgStruct.getOrgId());
                    orgVirtual.setOrgVirtualCode(parentVirtual.getOrgVirtualCode());
                    orgVirtual.setOrgVirtualName(parentVirtual.getOrgVirtualName());
                    orgVirtual.setStatus(parentVirtual.getStatus());
                    return orgVirtual;
                }).collect(Collectors.toList());
        // The log line is written only when something was actually saved.
        if (!insertings.isEmpty()) {
            orgVirtualDao.saveAll(insertings);
            logger.info("org({}) related to {} virtual orgs of its parent({})", orgStruct.getOrgId(), insertings.size(), orgStruct.getParentId());
        }
    }
}
