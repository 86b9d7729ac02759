package com.calnelor.business.tenant.service;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.UserAppDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.resource.RequestUri;
import com.calnelor.domain.resource.RequestUriAuthz;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.entity.UserApp;
import com.calnelor.utils.OrgUtils;
import com.calnelor.utils.RequestMappingHelper;
import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.tree.TreeUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    private final AppDao appDao;
    private final UserDao userDao;
    private final UserAppDao userAppDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;

    private final ServiceApiService serviceApiService;

    private final UserPubService userPubService;

    // Binds the user to the selected orgs plus whatever TreeUtils cascades from them over the
    // tenant's active orgs. A null orgIds changes nothing. An empty orgIds changes nothing unless
    // isOverwrite is set; with isOverwrite every existing org relation is removed. A strict miss
    // throws inside the transaction, so all writes from this call roll back.
    @Transactional(rollbackFor = Exception.class)
    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindOrgs(
            U user, Collection<Long> orgIds, String modules, boolean isOverwrite, boolean isStrict, boolean needCache) {
        logger.info("isOverwrite = {}, isStrict = {}", isOverwrite, isStrict);
        if (orgIds == null) {
            logger.info("orgIds == null, return");
            // needCache false means the caller expects this call to commit pending org bindings,
            // so even the early returns commit them.
            if(!needCache){
                commitBindUserOrgs();
            }
            return;
        } else if (orgIds.isEmpty() && !isOverwrite) {
            logger.info("orgIds isEmpty and isOverwrite = false, return");
            if(!needCache){
                commitBindUserOrgs();
            }
            return;
        }
        // 用户需要赋予的所有组织和子公司
        Set<Long> orgIdSet;
        if (orgIds instanceof Set) {
            orgIdSet = (Set<Long>) orgIds;
        } else {
            orgIdSet = new HashSet<>(orgIds);
        }
        // Nulls are dropped here so the equals calls in the later filters never see a null id.
        orgIdSet = orgIdSet.stream().filter(Objects::nonNull).collect(Collectors.toSet());

        if (logger.isInfoEnabled()) {
            logger.info("orgIds = " + orgIdSet.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        }

        Set<String> filterParentIdsSet;
        Set<String> parentIdsSet;
        // Active orgs (status 1) of the tenant are loaded once. The module filter, the cascade
        // tree and the default-role lookup all reuse this list.
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(user.getTenantId());
        query.setStatus(1);
        query.setAttributes(Stream.of("orgId", "orgName", "parentId", "orgType").collect(Collectors.toSet()));
        List<OrgStruct> tenantOrgs = orgStructDao.findAttributes(query, Sort.unsorted());

        // Builds the module filter from the in-memory list instead of the per-code query used by
        // unbindOrgs.
        filterParentIdsSet = filterParentIds(user.getTenantId(), modules, tenantOrgs);

        if (orgIdSet.isEmpty()) {
            // no orgs are selected.
            parentIdsSet = Collections.emptySet();
        } else {
            Set<Long> orgIdSets = orgIdSet;
            parentIdsSet = tenantOrgs.stream()
                    .filter(Objects::nonNull)
                    // find inserting orgIds
                    .filter(o -> orgIdSets.stream().anyMatch(id -> id.equals(o.getOrgId())))
                    .map(OrgStruct::getParentIds)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // When modules are given, a selected org's path survives only if it starts with the
            // path of one of the module orgs.
            if (StringUtils.isNotEmpty(modules)) {
                logger.info("update_user_filter,userId:{}, parentIdsSet:{}, filterParentIdsSet:{}", user.getId(), parentIdsSet, filterParentIdsSet);
                parentIdsSet = parentIdsSet.stream()
                        .filter(p -> filterParentIdsSet.stream().anyMatch(f -> p.startsWith(f)))
                        .collect(Collectors.toSet());
            }
        }

        // 精简分支集合
        parentIdsSet = OrgUtils.compressParentIdsCollection(parentIdsSet);

        // 用户需要赋予的所有组织和子公司
        Pair<List<OrgStruct>, Set<Long>> treeAllOrgIdsPair = TreeUtils.buildTreeAndCascadeCheckKeys(tenantOrgs, orgIdSet);
        List<OrgStruct> orgTree = treeAllOrgIdsPair.getLeft();
        // This set is also the target of the overwrite, and isOverwrite adds to it, so it must be
        // mutable.
        Set<Long> allOrgIds = treeAllOrgIdsPair.getRight();

        // 用户已存在的所有组织关系
        Set<Long> existOrgIds = orgUserRelDao.findOrgIdsByUserId(user.getId());

        logger.info("exist org-user({})-rels.size = {}", user.getId(), existOrgIds.size());

        Set<OrgUserRel> insertingRels;
        if (!allOrgIds.isEmpty()) {
            // Only orgs with no existing relation are inserted. An id missing from the tenant's
            // active orgs throws under isStrict and is silently dropped otherwise.
            insertingRels = allOrgIds
                    .stream()
                    // filter non-inserted orgIds
                    .filter(orgId -> !existOrgIds.contains(orgId))
                    // filter-out null
                    .filter(Objects::nonNull)
                    .map(orgId -> {
                        Optional<OrgStruct> existsOrg = tenantOrgs.stream().filter(o -> o.getId().equals(orgId)).findFirst();
                        if (existsOrg.isPresent()) {
                            OrgStruct struct = existsOrg.get();
                            OrgUserRel orgUserRel = new OrgUserRel();
                            orgUserRel.setTenantId(user.getTenantId());
                            orgUserRel.setOrgStructId(orgId);
                            orgUserRel.setUserId(user.getId());
                            orgUserRel.setFullSelectedFlag(true);
                            return orgUserRel;
                        } else if (isStrict) {
                            String message = "数据库中不存在组织(id:" + orgId + ", tenantId:" + user.getTenantId() + ")";
                            logger.warn(message);
                            throw new IllegalArgumentException(message);
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Root orgs are those whose parentId is null or 0.
            List<Long> rootIds = tenantOrgs.stream()
                    .filter(o -> o.getParentId() == null || o.getParentId() == 0)
                    .map(OrgStruct::getOrgId)
                    .collect(Collectors.toList());
            if (rootIds == null) {
                String message = "无效数据，租户(" + user.getTenantId() + ")无根组织";
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
            // Each newly inserted org with a default role gives the user that role with relType 2.
            // Orgs the user already belonged to add no role.
            Set<RoleUserRel> insertingDefaultRoleRels = tenantOrgs.stream()
                    // find inserting orgIds
                    .filter(o -> insertingRels.stream().anyMatch(rel -> rel.getOrgStructId().equals(o.getOrgId())))
                    .map(o -> {
                        if (o.getDefaultOrgRoleId() != null) {
                            RoleUserRel roleUserRel = new RoleUserRel();
                            roleUserRel.setRoleId(o.getDefaultOrgRoleId());
                            roleUserRel.setTenantId(o.getTenantId());
                            roleUserRel.setUserId(user.getId());
                            roleUserRel.setRelType(2);
                            return roleUserRel;
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            bindUserRoles(insertingDefaultRoleRels, true);
        } else {
            insertingRels = Collections.emptySet();
        }

        // This runs even with an empty set, so the needCache handling takes place on every path
        // that gets this far.
        bindUserOrgs(insertingRels, needCache);

        if (isOverwrite) {
            Set<Long> insertedOrgIds = insertingRels.stream().filter(Objects::nonNull)
                    .map(OrgUserRel::getOrgStructId)
                    .collect(Collectors.toSet());
            if (!insertedOrgIds.isEmpty()) {
                allOrgIds.addAll(insertedOrgIds);
            }
            // 需要删除的组织
            Set<Long> deletingOrgIds = existOrgIds
                    .stream()
                    // filter-out null
                    .filter(Objects::nonNull)
                    .filter(existOrgId ->
                            // except for inserting
                            allOrgIds.stream()
                                    .filter(Objects::nonNull)
                                    .noneMatch(insertedOrgId -> insertedOrgId.equals(existOrgId))
                    )
                    // filter-out null
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // cascade false: only the listed orgs and the orgs on their paths are unbound, never
            // their descendants.
            unbindOrgsWithFilterParentIdsSet(user.getTenantId(), user.getId(), filterParentIdsSet, deletingOrgIds, false);
        }
    }

    // Throws IllegalArgumentException when the user does not exist, and rolls back.
    @Transactional(rollbackFor = Exception.class)
    public void bindApps(long userId, Collection<Long> appIds, boolean isOverwrite, boolean isStrict) {
        User existEntity = this.findUserById(userId)
                .orElseThrow(() -> new IllegalArgumentException("未找到用户(" + userId + ")实体"));

        this.bindApps(existEntity, appIds, isOverwrite, isStrict);

    }

    // A null appIds changes nothing. An empty appIds with isOverwrite deletes all of the user's
    // app relations.
    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindApps(
            U user, Collection<Long> appIds, boolean isOverwrite, boolean isStrict) {
        logger.info("isOverwrite = {}, isStrict = {}", isOverwrite, isStrict);
        if (appIds == null) {
            return;
        } else if (appIds.isEmpty()) {
            if (isOverwrite) {
                logger.info("appIds == null, isOverwrite = true, clean all");
                userAppDao.deleteByUserId(user.getId());
            } else {
                logger.info("appIds == null, isOverwrite = false, return");
            }
        }
        logger.info("appIds = " + appIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));

        // 用户已存在的所有租户应用关系
        List<UserApp> existRels = userAppDao.findByUserId(user.getId());

        logger.info("exist user-app-rels.size = " + existRels.size());

        // Only apps with no existing relation are inserted. Each id is checked with existsById:
        // under isStrict a missing app throws, otherwise it is skipped.
        Set<UserApp> insertingRels = appIds.stream()
                // filter non-inserted appIds
                .filter(appId -> existRels.stream()
                        .map(UserApp::getAppId)
                        .noneMatch(newAppId -> newAppId.equals(appId))
                )
                // filter-out null
                .filter(Objects::nonNull)
                .map(appId -> {
                    boolean exists = appDao.existsById(appId);
                    if(!exists) {
                        if (isStrict) {
                            String message = "数据库中不存在应用(id:" + appId + ")";
                            throw new IllegalArgumentException(message);
                        } else {
                            return null;
                        }
                    }
                    UserApp userApp = new UserApp();
                    userApp.setAppId(appId);
                    userApp.setUserId(user.getId());
                    return userApp;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // New relations are saved before any deletion takes place.
        this.bindApps(insertingRels);

        // Deletes existing relations whose app is not in appIds. A failed delete is logged and the
        // loop continues with the rest.
        if (isOverwrite) {
            existRels.stream()
                    // find deleting appIds
                    .filter(rel -> appIds.stream()
                            .filter(Objects::nonNull)
                            .noneMatch(appId -> appId.equals(rel.getAppId()))
                    )
                    .forEach(rel -> {
                        try {
                            userAppDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    // Null or empty is a no-op. Flushing makes the inserts reach the database inside this call.
    @Transactional(rollbackFor = Exception.class)
    public void bindApps(Collection<UserApp> rels) {
        if (rels != null && !rels.isEmpty()) {
            userAppDao.saveAllAndFlush(rels);
        }
    }

    // Returns true (allowed) when the URI has no mapping, when a skip flag is true (a null flag
    // counts as false), or when no resource codes are required. Otherwise the user must hold at
    // least one of the required codes.
    public boolean checkUriAuthz(UserModel.Request.CheckUriAuthzQuery checkUriAuthzQuery) {
        Long userId = checkUriAuthzQuery.getUserId();
        logger.info("userId = {}", userId);

        Long routeId = checkUriAuthzQuery.getRouteId();

        Map<RequestUri, RequestUriAuthz> requestUriAuthzMap = serviceApiService.getRequestUriAndResourceCodesMapByRouteId(routeId);

        RequestUri requestUri = new RequestUri(checkUriAuthzQuery.getRequestUri(), checkUriAuthzQuery.getRequestMethod());
        RequestUriAuthz requestUriAuthz = RequestMappingHelper.lookupRequestUri(requestUri, requestUriAuthzMap, false);
        if (requestUriAuthz == null) {
            logger.info("requestUriAuthz == null, skip, return true");
            return true;
        } else {
            if (requestUriAuthz.getSkipAuthentication() != null && requestUriAuthz.getSkipAuthentication()) {
                logger.info("skipAuthentication, skip, return true");
                return true;
            } else if (requestUriAuthz.getSkipAuthorization() != null && requestUriAuthz.getSkipAuthorization()) {
                logger.info("skipAuthorization, skip, return true");
                return true;
            } else {
                Set<String> resourceCodes = requestUriAuthz.getResourceCodes();
                if (CollectionUtils.isEmpty(resourceCodes)) {
                    logger.info("resourceCodes.isEmpty, skip, return true");
                    return true;
                } else {
                    // Requests the resource extra info so getResourceCodes is populated.
                    User user = this.findById(userId, BinaryUtils.toBinary(ExtraInfo.resources));
                    Set<String> userResourceCodes = user.getResourceCodes();

                    boolean result = userResourceCodes.parallelStream().anyMatch(resourceCodes::contains);

                    return result;
                }
            }
        }
    }

    // Status 0 cannot be set on a tenant admin.
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long tenantId, long userId, int status) {
        User existEntity = this.findByTenantIdAndUserId(tenantId, userId, null, 0);

        if(status == 0){
            if(existEntity.isAdmin()){
                throw new IllegalArgumentException("不能禁用租户管理员");
            }
        }
        existEntity.setStatus(status);

        saveAndFlush(existEntity);
        // Published only after saveAndFlush, so subscribers get the stored status.
        userPubService.sendUserToPubsub(existEntity,tenantId);
    }

    // Returns null when no user has this code. With several matches, the first one returned by the
    // DAO wins.
    public Long findIdByTenantIdAndCode(long tenantId, String userCode) {
        List<Long> userIds = userDao.selectIdsByTenantIdAndUserCode(tenantId,userCode);
        if (userIds == null || userIds.isEmpty()) {
            return null;
        } else {
            return userIds.stream().findFirst().get();
        }
    }

    // Null or empty roleIds is a no-op.
    @Transactional(rollbackFor = Exception.class)
    public void unbindRoles(long tenantId, long userId, Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        Set<Long> deletingRoleIds;
        if (roleIds instanceof Set) {
            deletingRoleIds = (Set<Long>) roleIds;
        } else {
            deletingRoleIds = new HashSet<>(roleIds);
        }
        roleUserRelDao.deleteByTenantIdAndUserIdAndRoleIds(tenantId, userId, deletingRoleIds);
    }

    // The public unbind always cascades to the orgs under the given orgs' paths and takes the
    // module paths from the database.
    @Transactional(rollbackFor = Exception.class)
    public void unbindOrgs(long tenantId, long userId, String modules, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Set<String> filterParentIdsSet = filterParentIds(tenantId, modules);
        unbindOrgsWithFilterParentIdsSet(tenantId, userId, filterParentIdsSet, orgIds, true);
    }

    // A Set passed as orgIds is used as the deletion set and grows in place, so the caller's set
    // is changed. Any other collection is copied first.
    private void unbindOrgsWithFilterParentIdsSet(long tenantId, long userId, final Set<String> filterParentIdsSet, Collection<Long> orgIds, boolean cascade) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Set<Long> deleltingOrgIds;
        if (orgIds instanceof Set) {
            deleltingOrgIds = (Set<Long>) orgIds;
        } else {
            deleltingOrgIds = new HashSet<>(orgIds);
        }

        Set<String> attributes = Stream.of("orgId", "parentIds", "defaultOrgRoleId").collect(Collectors.toSet());
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgIds(deleltingOrgIds);
        query.setAttributes(attributes);
        List<OrgStruct> orgs = orgStructDao.findAttributes(query, Sort.unsorted());
        // With cascade, the org list is replaced by the orgs matched by the deleted orgs' paths.
        // The paths are compressed first so a nested path is not queried twice.
        if (cascade) {
            Set<String> deletingParentIdsSet = orgs.stream().map(OrgStruct::getParentIds).collect(Collectors.toSet());
            deletingParentIdsSet = OrgUtils.compressParentIdsCollection(deletingParentIdsSet);
            query = new OrgModel.Request.Query();
            query.setTenantId(tenantId);
            query.setFilterParentIds(deletingParentIdsSet);
            query.setAttributes(attributes);
            orgs = orgStructDao.findAttributes(query, Sort.unsorted());
        }

        // Collects every org id read from the loaded paths.
        Set<Long> parentOrgIdSet = orgs.stream()
                .map(org -> OrgUtils.findOrgIdInParentIds(org.getParentIds()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Ids on those paths that were not asked for are unbound too. Removing a child therefore
        // also removes the user's relations to the orgs on its path.
        Set<Long> additionOrgIds = parentOrgIdSet.stream()
                .filter(parentOrgId -> deleltingOrgIds.stream().noneMatch(orgId -> orgId.equals(parentOrgId)))
                .collect(Collectors.toSet());
        if (!additionOrgIds.isEmpty()) {
            query = new OrgModel.Request.Query();
            query.setTenantId(tenantId);
            query.setOrgIds(additionOrgIds);
            query.setAttributes(attributes);
            List<OrgStruct> additionOrgs = orgStructDao.findAttributes(query, Sort.unsorted());
            orgs.addAll(additionOrgs);
            deleltingOrgIds.addAll(additionOrgIds);
        }

        Set<Long> deletingDefaultRoleIds = new HashSet<>();
        // An empty filter lets every loaded org through. Otherwise only orgs under a module path
        // add their id and default role.
        orgs.stream()
                .filter(o -> filterParentIdsSet.isEmpty() || filterParentIdsSet.stream().anyMatch(p -> o.getParentIds().startsWith(p)))
                .forEach(o -> {
                    Long orgId = o.getOrgId();
                    deleltingOrgIds.add(orgId);
                    if (o.getDefaultOrgRoleId() != null) {
                        deletingDefaultRoleIds.add(o.getDefaultOrgRoleId());
                    }
                });

        if (deleltingOrgIds != null && !deleltingOrgIds.isEmpty()) {
            orgUserRelDao.deleteByTenantIdAndUserIdAndOrgIds(tenantId, userId, deleltingOrgIds);
        }

        if (!deletingDefaultRoleIds.isEmpty()) {
            // Removes every relation of the user to these roles, whatever granted it.
            unbindRoles(tenantId, userId, deletingDefaultRoleIds);
        }
    }

    // modules is a comma-separated list of org codes. Null or blank gives an empty set, which
    // callers treat as no module restriction.
    private Set<String> filterParentIds(long tenantId, String modules) {
        String[] orgCodeArray = StringUtils.split(modules, ",");
        if (ArrayUtils.isEmpty(orgCodeArray)) {
            return Collections.emptySet();
        }
        Set<String> orgCodes = Stream.of(orgCodeArray).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> filterParentIdsSet = new HashSet<>();
        List<String> filteringParentIdsList;
        if (orgCodes != null && !orgCodes.isEmpty()) {
            filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(tenantId, orgCodes);
        } else {
            filteringParentIdsList = Collections.emptyList();
        }
        return filterParentIds(filteringParentIdsList);
    }

    // Same result as the query-based overload, but read from the given org list, keeping only orgs
    // of this tenant.
    private Set<String> filterParentIds(long tenantId, String modules, List<OrgStruct> tenantOrgs) {
        String[] orgCodeArray = StringUtils.split(modules, ",");
        if (ArrayUtils.isEmpty(orgCodeArray)) {
            return Collections.emptySet();
        }
        Set<String> orgCodes = Stream.of(orgCodeArray).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> filterParentIdsSet = new HashSet<>();
        List<String> filteringParentIdsList;
        filteringParentIdsList = tenantOrgs
                .stream()
                .filter(o -> o.getTenantId() != null && tenantId == o.getTenantId())
                .filter(o -> orgCodes.stream().anyMatch(code -> code.equals(o.getOrgCode())))
                .map(OrgStruct::getParentIds)
                .collect(Collectors.toList());
        return filterParentIds(filteringParentIdsList);
    }

}
