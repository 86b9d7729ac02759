/*
 * Recomputes each organization's stored parentIds path by walking every tree from its roots
 * downward. rebuildAllParentIds covers all tenants and rebuildParentIds covers one tenant; both
 * run asynchronously on the threadPoolExecutor bean and page through roots 100 at a time.
 * rebuildOneOrg writes a node's path and then recurses into its children. buildParentIds forms
 * each path from the parent's stored path, the node's id and its type's separator.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class OrgParentIdsService {
    private static final Logger logger = LoggerFactory.getLogger(OrgParentIdsService.class);

    private final OrgService orgService;
    private final OrgStructDao orgStructDao;

    public OrgParentIdsService(OrgService orgService, OrgStructDao orgStructDao) {
        this.orgService = orgService;
        this.orgStructDao = orgStructDao;
    }

    @Async("threadPoolExecutor")
    public void rebuildAllParentIds() {
        Pageable pageable = PageRequest.of(0, 100);
        Page<OrgStruct> roots;
        // The loop stops on an empty page or on the last page; pageable only advances while more
        // pages remain.
        do {
            roots = orgService.findRoots(pageable);
            if(roots.isEmpty()) {
                break;
            }
            roots.forEach(this::rebuildOneOrg);
            if(!roots.isLast()) {
                pageable = pageable.next();
            }
        } while (!roots.isLast());
    }

    @Async("threadPoolExecutor")
    public void rebuildParentIds(long tenantId) {
        Pageable pageable = PageRequest.of(0, 100);
        Page<OrgStruct> page;
        do {
            page = orgService.findRoots(tenantId, pageable);
            if(page.isEmpty()) {
                break;
            }
            page.forEach(this::rebuildOneOrg);
            if(!page.isLast()) {
                pageable = pageable.next();
            }
        } while (!page.isLast());
    }

    /**
     * The node's path is written before its children are processed, because each child's path is
     * built from the value read back for its parent. Recursion depth equals the tree depth.
     */
    public void rebuildOneOrg(OrgStruct org) {
        if(org == null) {
            return;
        }
        final String parentIds = buildParentIds(org);
        orgService.updateParentIds(org.getOrgId(), parentIds);

        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setParentId(org.getOrgId());
        // Children are found by parentId, so every descendant is revisited no matter what its
        // stored path was before.
        final List<OrgStruct> children = orgService.list(query, Sort.unsorted());
        children.forEach(this::rebuildOneOrg);
    }

    private String buildParentIds(OrgStruct entity) {
        // 根据父节点的parentIds构建当前节点的parentIds
        final StringBuilder builder = new StringBuilder();
        // Roots, meaning a null or non-positive parentId, start from an empty prefix.
        if(entity.getParentId() != null && entity.getParentId() > 0) {
            try {
                // Example with separator s: root 5 gets "5s", and its child 7 reads "5s" here and
                // gets "5s7s".
                final String parentIds = orgStructDao.findCommittedParentIdsByOrgId(entity.getParentId());
                if(StringUtils.isNotBlank(parentIds)) {
                    builder.append(parentIds);
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                // The exception is logged and rethrown, which stops the rest of the current
                // rebuild run.
                throw e;
            }
        }
        // A null orgId leaves only the prefix and separator; a null type leaves off the trailing
        // separator.
        if(entity.getOrgId() != null) {
            builder.append(entity.getOrgId());
        }
        if(entity.getOrgType() != null) {
            builder.append(entity.getOrgType().separator());
        }
        return builder.toString();
    }

}
