/*
 * Binds users to organizations and pages users by organization. autoBindUsers reads a new
 * organization's committed parentIds string and turns it into ancestor ids. It then gathers every
 * user bound to those ancestors in the tenant and saves a fully selected relation to the new
 * organization for each user not yet bound there. The paging methods hand the query straight to
 * OrgUserExtendDao. The belong-org variants first resolve the organization's parentIds and write
 * them into the query object, so the DAO query runs with that value set.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.user.OrgUserExtendDao;
import com.calnelor.dto.user.OrgUserDTO;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.utils.OrgUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 组织用户
 */
@Service
public class OrgUserService {

    private static final Logger logger = LoggerFactory.getLogger(OrgUserService.class);

    private final OrgUserRelDao orgUserRelDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserExtendDao orgUserExtendDao;

    public OrgUserService(OrgUserRelDao orgUserRelDao, OrgStructDao orgStructDao,
                          OrgUserExtendDao orgUserExtendDao) {
        this.orgUserRelDao = orgUserRelDao;
        this.orgStructDao = orgStructDao;
        this.orgUserExtendDao = orgUserExtendDao;
    }

    /**
     * 在新增组织的时候调用 自动绑定对应组织的用户
     *
     * @param orgId 新增的组织id
     * @param startTime 开始时间
     */
    public void autoBindUsers(Long tenantId, Long orgId, Long startTime) {
        // A blank result covers both an unknown orgId and an organization with no committed
        // ancestry; either way nothing is bound.
        String parentIds = orgStructDao.findCommittedParentIdsByOrgId(orgId);
        if (StringUtils.isBlank(parentIds)) {
            logger.warn("传的orgId({})不存在或对应的parentIds为空, parentIds={}", orgId, parentIds);
            return;
        }
        Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(parentIds);
        if (CollectionUtils.isEmpty(parentOrgIds)) {
            logger.warn("传的orgId({})不存在或对应的parentIds为空", orgId);
            return;
        }
        //获取父组织id,这里应该必须存在父组织，不可能新增一个没有父组织的组织
        parentOrgIds.remove(orgId);
        if (CollectionUtils.isEmpty(parentOrgIds)) {
            logger.warn("传的orgId({})不存在或对应的parentIds为空", orgId);
            return;
        }
        //获取父组织绑定的用户以及对应的组织关系
        Set<OrgUserRel> boundUserOrgRels = orgUserRelDao
                .findRelsByTenantIdAndOrgIds(tenantId, parentOrgIds);
        if (CollectionUtils.isEmpty(boundUserOrgRels)) {
            logger.warn("在父组织中没有找到已绑定的用户,orgId={},parentOrgIds={}", orgId, parentIds);
            return;
        }
        logger.info("boundUserOrgRels.size = {}, orgId = {}",
                boundUserOrgRels.size(), orgId);
        //计算应绑定的用户id
        Set<Long> shouldBoundUserIds = boundUserOrgRels.stream()
                .map(OrgUserRel::getUserId)
                .collect(Collectors.toSet());
        // The stream collects into a set, so a user bound to several ancestors still yields one id
        // and later one relation; no ids at all ends the method.
        if (CollectionUtils.isEmpty(shouldBoundUserIds)) {
            logger.warn("在父组织中没有找到已绑定的用户");
            return;
        }
        logger.info("shouldBoundUserIds.size = {}, orgId = {}",
                shouldBoundUserIds.size(), orgId);
        //已绑定用户
        Set<Long> boundUserIds = orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, orgId);
        final Set<OrgUserRel> shouldBoundRels = new HashSet<>();
        //移除已绑定的用户
        shouldBoundUserIds.removeAll(boundUserIds);
        shouldBoundUserIds.stream()
                //过滤一下,防止脏的数据导致的NPE
                .filter(Objects::nonNull)
                .forEach(shouldBoundUserId -> {
                    OrgUserRel rel = new OrgUserRel();
                    rel.setOrgStructId(orgId);
                    rel.setTenantId(tenantId);
                    rel.setUserId(shouldBoundUserId);
                    rel.setFullSelectedFlag(true);
                    shouldBoundRels.add(rel);
                });
        // The save is skipped for an empty set; saveAllAndFlush pushes the inserts to the database
        // within this call.
        if (!shouldBoundRels.isEmpty()) {
            orgUserRelDao.saveAllAndFlush(shouldBoundRels);
        }
        // The logged duration is milliseconds since the caller-supplied startTime, so it includes
        // any time spent before this method was entered.
        logger.info("auto_bind_user_end, orgId={},count:{}, caused:{}",
                orgId, shouldBoundRels.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * 查询当前组织下的用户
     */
    @Transactional(readOnly = true, rollbackFor = RuntimeException.class)
    public Page<OrgUserDTO> pageByCurrentOrg(Pageable pageable, OrgUserBO orgUserBO) {
        return orgUserExtendDao.pageByCurrentOrg(pageable, orgUserBO);
    }

    /**
     * Resolves the committed parentIds of orgUserBO's organization and stores them on orgUserBO
     * before paging, so the caller's object is changed; an empty result throws
     * IllegalArgumentException instead of returning an empty page.
     */
    @Transactional(readOnly = true, rollbackFor = RuntimeException.class)
    public Page<OrgUserDTO> pageByBelongOrg(Pageable pageable, OrgUserBO orgUserBO) {
        String parentIds = orgStructDao.findCommittedParentIdsByOrgId(orgUserBO.getOrgId());
        if (StringUtils.isEmpty(parentIds)) {
            throw new IllegalArgumentException("没有查询到组织节点");
        }
        orgUserBO.setParentIds(parentIds);
        return orgUserExtendDao.pageByBelongOrg(pageable, orgUserBO);
    }

    public Page<OrgUserDTO> pageByCurrentOrgQueryType(Pageable pageable,
                                                      OrgUserComplexBO orgUserBO) {
        return orgUserExtendDao.pageByCurrentOrgQueryType(pageable, orgUserBO);
    }

    public Page<OrgUserDTO> pageByBelongOrgQueryType(Pageable pageable,
                                                     OrgUserComplexBO orgUserBO) {
        String parentIds = null;
        // queryType 2 looks the organization up by orgCode, any other value by orgId; both paths
        // must yield non-empty parentIds or the method throws below.
        if(orgUserBO.getQueryType() == 2){
            //queryType = 2,按组织编码查询。即：根据domain的orgCode 获取该组织下面的所有用户
            Set<String> parentIdsSet = orgStructDao.findParentIdsByOrgCode(orgUserBO.getOrgCode());
            if (!CollectionUtils.isEmpty(parentIdsSet)) {
                // When the code matches several parentIds values, only the first one the set
                // yields is used.
                parentIds = parentIdsSet.stream().findFirst().orElse(null);
            }
        } else {
            //queryType为其他值，按orgId查询，即：根据domain的orgId 获取该组织下面的所有用户
            parentIds = orgStructDao.findCommittedParentIdsByOrgId(orgUserBO.getOrgId());
        }

        if (StringUtils.isEmpty(parentIds)) {
            throw new IllegalArgumentException("没有查询到组织节点");
        }
        // As in pageByBelongOrg, the resolved parentIds are written into the caller's query object
        // before the DAO call.
        orgUserBO.setParentIds(parentIds);
        return orgUserExtendDao.pageByBelongOrgQueryType(pageable, orgUserBO);
    }
}
