package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import javax.persistence.criteria.Predicate;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that binds users to roles and orgs. Relation rows can be buffered per thread and saved
 * together in one batch later. Callers that buffer must call the matching commit method and then
 * removeCachedRoleOrgUserRelsThreadLocal.
 */
@Service
@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
public class UserService implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    private final RoleService roleService;

    private final RoleDao roleDao;

    private final OrgUserRelDao orgUserRelDao;

    private final RoleUserRelDao roleUserRelDao;

    /**
     * Per-thread buffer of relation rows waiting to be saved in one batch.
     */
    private static final ThreadLocal<CachedRoleOrgUserRels> cachedRoleOrgUserRelsThreadLocal = new ThreadLocal<>();

    // Adds role-user rows to this thread's buffer. With cached false it instead saves at once
    // everything buffered on this thread plus the new rows. Null or empty input changes nothing
    // and saves nothing.
    private void bindUserRoles(final Collection<RoleUserRel> userRels, final boolean cached) {
        if ((userRels == null) || userRels.isEmpty()) {
            return;
        }
        Set<RoleUserRel> rels;
        // A caller's Set is reused, not copied. It can become the buffer itself, so later calls on
        // this thread add into it. It must therefore be mutable.
        if (userRels instanceof Set) {
            rels = (Set<RoleUserRel>) userRels;
        } else {
            rels = new HashSet<>(userRels);
        }

        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();
        if (cachedAllRels == null) {
            cachedAllRels = CachedRoleOrgUserRels.builder().insertingRoleUserRels(rels).build();
        } else {
            if (cachedAllRels.insertingRoleUserRels == null) {
                cachedAllRels.insertingRoleUserRels = rels;
            } else {
                cachedAllRels.insertingRoleUserRels.addAll(rels);
            }
        }
        // Only the cached path stores the buffer in the thread local. On the direct path, a buffer
        // created here is saved and then dropped. An existing buffer is saved but stays in place,
        // so clearing is left to removeCachedRoleOrgUserRelsThreadLocal.
        if (cached) {
            cachedRoleOrgUserRelsThreadLocal.set(cachedAllRels);
        } else {
            roleUserRelDao.saveAllAndFlush(cachedAllRels.insertingRoleUserRels);
        }
    }

    // Saves the buffered role-user rows in one transaction. A missing or empty buffer is a no-op.
    // The buffer is not cleared here.
    @Transactional(rollbackFor = Exception.class)
    public void commitBindUserRoles() {
        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();

        if ((cachedAllRels != null) && (cachedAllRels.insertingRoleUserRels != null) && !cachedAllRels.insertingRoleUserRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(cachedAllRels.insertingRoleUserRels);
        }
    }

    // Same buffering rules as bindUserRoles, applied to org-user rows. Org and role rows share one
    // buffer object but are held in separate sets.
    private void bindUserOrgs(final Collection<OrgUserRel> userRels, final boolean cached) {
        if ((userRels == null) || userRels.isEmpty()) {
            return;
        }
        Set<OrgUserRel> rels;
        if (userRels instanceof Set) {
            rels = (Set<OrgUserRel>) userRels;
        } else {
            rels = new HashSet<>(userRels);
        }

        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();
        if (cachedAllRels == null) {
            cachedAllRels = CachedRoleOrgUserRels.builder().insertingOrgUserRels(rels).build();
        } else {
            if (cachedAllRels.insertingOrgUserRels == null) {
                cachedAllRels.insertingOrgUserRels = rels;
            } else {
                cachedAllRels.insertingOrgUserRels.addAll(rels);
            }
        }
        // As with roles, only the cached path keeps the buffer. The direct path saves all buffered
        // org rows without clearing them.
        if (cached) {
            cachedRoleOrgUserRelsThreadLocal.set(cachedAllRels);
        } else {
            orgUserRelDao.saveAllAndFlush(cachedAllRels.insertingOrgUserRels);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void commitBindUserOrgs() {
        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();

        if ((cachedAllRels != null) && (cachedAllRels.insertingOrgUserRels != null) && !cachedAllRels.insertingOrgUserRels.isEmpty()) {
            orgUserRelDao.saveAllAndFlush(cachedAllRels.insertingOrgUserRels);
        }
    }

    // Clears both buffered sets for this thread. Pooled threads keep thread-local values between
    // tasks, so skipping this leaves old rows to be saved by the next task on the same thread.
    public static void removeCachedRoleOrgUserRelsThreadLocal() {
        if (cachedRoleOrgUserRelsThreadLocal != null) {
            cachedRoleOrgUserRelsThreadLocal.remove();
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(final Long tenantId,
                          final Long orgId,
                          final long userId,
                          final Collection<Long> allRoleIds,
                          final Collection<Long> globalRoleIds,
                          final Collection<Long> gradingRoleIds,
                          final Collection<Long> orgRoleIds,
                          final boolean isOverwrite,
                          final boolean isStrict,
                          final boolean needCache) {
        User existEntity;

        // A null or non-positive tenant id means the user is looked up by id alone, with no tenant
        // check.
        if ((tenantId != null) && (tenantId > 0)) {
            UserModel.Request.Query query = new UserModel.Request.Query();
            query.setUserId(userId);
            query.setTenantId(tenantId);
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));
        } else {
            existEntity = findUserById(userId).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
        }
        bindRoles(existEntity, orgId, allRoleIds, globalRoleIds, gradingRoleIds, orgRoleIds, isOverwrite, isStrict, needCache);
    }

    @Transactional(rollbackFor = Exception.class)
    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindRoles(
            final U user,
            final Long orgId,
            final Collection<Long> allRoleIds,
            final Collection<Long> globalRoleIds,
            final Collection<Long> gradingRoleIds,
            final Collection<Long> orgRoleIds,
            final boolean isOverwrite,
            final boolean isStrict,
            final boolean needCache) {
        logger.info("tenantId:{},isOverwrite = {}, isStrict = {}", user.getTenantId(), isOverwrite, isStrict);
        // Only the case where all four lists are null counts as no change. It still flushes
        // earlier buffered rows when needCache is false. Empty lists get past this check but add
        // nothing. bindUserRoles then returns early, so buffered rows are not flushed in that
        // case.
        if ((allRoleIds == null) &&
                (globalRoleIds == null) &&
                (gradingRoleIds == null) &&
                (orgRoleIds == null)) {
            logger.info("roleIds == null, return");
            if (!needCache) {
                commitBindUserRoles();
            }
            return;
        }
        if (logger.isInfoEnabled()) {
            if (allRoleIds != null) {
                logger.info("allRoleIds = " + allRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (globalRoleIds != null) {
                logger.info("globalRoleIds = " + globalRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (gradingRoleIds != null) {
                logger.info("gradingRoleIds = " + gradingRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (orgRoleIds != null) {
                logger.info("orgRoleIds = " + orgRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
        }
        // One read of the user's existing rows serves every pass below. Each pass narrows it to
        // its own role type.
        final List<RoleUserRel> existRels = roleUserRelDao.findByUserId(user.getId());
        logger.info("exist role-user-rels.size = " + existRels.size());
        // A null role type means the allRoleIds pass compares against rows of every type. With
        // overwrite, it can therefore delete rows of any type that are absent from allRoleIds.
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> allRelsTriple = processRoleUserRels(user, null, allRoleIds, existRels, null, isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> globalRelsTriple = processRoleUserRels(user, null, globalRoleIds, existRels, RoleTypeEnum.GLOBAL.getType(), isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> gradingRelsTriple = processRoleUserRels(user, null, gradingRoleIds, existRels, RoleTypeEnum.HIERARCHY.getType(), isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> orgRelsTriple = processRoleUserRels(user, orgId, orgRoleIds, existRels, RoleTypeEnum.ORG.getType(), isOverwrite, isStrict);
        // The global id list is processed a second time against PRE-typed rows. Only roles whose
        // type is PRE are inserted or deleted in this pass.
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> preRoleRelsTriple = processRoleUserRels(user, null, globalRoleIds, existRels, RoleTypeEnum.PRE.getType(), isOverwrite, isStrict);

        Set<RoleUserRel> exisAllRels = null;
        Set<RoleUserRel> insertingAllRels = null;
        Set<Long> deletingAllRoleIds = null;
        if (allRelsTriple != null) {
            exisAllRels = allRelsTriple.getLeft();
            insertingAllRels = allRelsTriple.getMiddle();
            deletingAllRoleIds = allRelsTriple.getRight();
        }
        Set<RoleUserRel> existGlobalRels = null;
        Set<RoleUserRel> insertingGlobalRels = null;
        Set<Long> deletingGlobalRoleIds = null;
        if (globalRelsTriple != null) {
            existGlobalRels = globalRelsTriple.getLeft();
            insertingGlobalRels = globalRelsTriple.getMiddle();
            deletingGlobalRoleIds = globalRelsTriple.getRight();
        }
        Set<RoleUserRel> existGradingRels = null;
        Set<RoleUserRel> insertingGradingRels = null;
        Set<Long> deletingGradingRoleIds = null;
        if (gradingRelsTriple != null) {
            existGradingRels = gradingRelsTriple.getLeft();
            insertingGradingRels = gradingRelsTriple.getMiddle();
            deletingGradingRoleIds = gradingRelsTriple.getRight();
        }
        Set<RoleUserRel> existOrgRels = null;
        Set<RoleUserRel> insertingOrgRels = null;
        Set<Long> deletingOrgRoleIds = null;
        if (orgRelsTriple != null) {
            existOrgRels = orgRelsTriple.getLeft();
            insertingOrgRels = orgRelsTriple.getMiddle();
            deletingOrgRoleIds = orgRelsTriple.getRight();
            // The org pass is narrowed to roles returned for this org with status 1 and type 2. If
            // none are returned, its sets are left unfiltered.
            if ((orgId != null) && (orgId > 0)) {
                RoleModel.Request.Query query = new RoleModel.Request.Query();
                query.setTenantId(user.getTenantId());
                // The query is new, so status is always 1 here.
                if (query.getStatus() == null) {
                    query.setStatus(1);
                }
                query.setType(2);
                query.setOrgId(orgId);
                List<Role> roles = roleService.list(query, Sort.unsorted());
                if ((roles != null) && !roles.isEmpty()) {
                    if ((existOrgRels != null) && !existOrgRels.isEmpty()) {
                        existOrgRels = existOrgRels.stream().filter(rel -> roles.stream().anyMatch(r -> r.getId().equals(rel.getRoleId())))
                                .collect(Collectors.toSet());
                    }
                    if ((insertingOrgRels != null) && !insertingOrgRels.isEmpty()) {
                        insertingOrgRels = insertingOrgRels.stream().filter(rel -> roles.stream().anyMatch(r -> r.getId().equals(rel.getRoleId())))
                                .collect(Collectors.toSet());
                    }
                    if ((deletingOrgRoleIds != null) && !deletingOrgRoleIds.isEmpty()) {
                        deletingOrgRoleIds = deletingOrgRoleIds.stream().filter(id -> roles.stream().anyMatch(r -> r.getId().equals(id)))
                                .collect(Collectors.toSet());
                    }
                }
            }
        }
        Set<RoleUserRel> existPreRoleRels = null;
        Set<RoleUserRel> insertingPreRoleRels = null;
        Set<Long> deletingPreRoleIds = null;
        if (preRoleRelsTriple != null) {
            existPreRoleRels = preRoleRelsTriple.getLeft();
            insertingPreRoleRels = preRoleRelsTriple.getMiddle();
            deletingPreRoleIds = preRoleRelsTriple.getRight();
        }
        Set<RoleUserRel> insertingRels = new HashSet<>();
        if (insertingAllRels != null) {
            insertingRels.addAll(insertingAllRels);
        }
        if (insertingGlobalRels != null) {
            insertingRels.addAll(insertingGlobalRels);
        }
        if (insertingGradingRels != null) {
            insertingRels.addAll(insertingGradingRels);
        }
        if (insertingOrgRels != null) {
            insertingRels.addAll(insertingOrgRels);
        }
        if (insertingPreRoleRels != null) {
            insertingRels.addAll(insertingPreRoleRels);
        }
        // Inserts are queued or saved before any deletes. Deletes happen only under overwrite.
        bindUserRoles(insertingRels, needCache);
        if (isOverwrite) {
            Set<Long> deleltingRoleIds = new HashSet<>();
            if ((deletingAllRoleIds != null) && !deletingAllRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingAllRoleIds);
            }
            if ((deletingGlobalRoleIds != null) && !deletingGlobalRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingGlobalRoleIds);
            }
            if ((deletingGradingRoleIds != null) && !deletingGradingRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingGradingRoleIds);
            }
            if ((deletingOrgRoleIds != null) && !deletingOrgRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingOrgRoleIds);
            }
            if ((deletingPreRoleIds != null) && !deletingPreRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingPreRoleIds);
            }
            // Role ids from all passes are removed in one call, scoped to the user's tenant id.
            if ((deleltingRoleIds != null) && !deleltingRoleIds.isEmpty()) {
                unbindRoles(user.getTenantId(), user.getId(), deleltingRoleIds);
            }
        }
    }

    // Returns existing rows of this type, new rows to insert, and role ids to delete (null unless
    // overwrite). A null or empty id list returns null. That list then neither adds nor removes
    // anything, even with overwrite, so an empty list never clears a user's roles.
    private <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>  Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> processRoleUserRels(
            final U user,
            final Long orgId,
            final Collection<Long> roleIds,
            final Collection<RoleUserRel> existTotalRels,
            final Integer roleType,
            final boolean isOverwrite,
            final boolean isStrict) {
        if ((roleIds == null) || roleIds.isEmpty()) {
            return null;
        }
        // Example: existing GLOBAL rows for roles 1, 5 and 7, with ids 5 and 9 requested under
        // overwrite. Role 9 is inserted if it passes the checks below, and role 7 is deleted. Role
        // 5 is kept as requested, and role 1 is kept by the id rule further down.
        final Set<RoleUserRel> existRels = existTotalRels.stream().filter(rel -> ((roleType == null) || rel.getRelType() == roleType.intValue()))
                .collect(Collectors.toSet());
        // Ids already bound within this type scope are skipped, and null ids are dropped. Every
        // remaining id costs one role lookup.
        final Set<RoleUserRel> insertingRels = roleIds.stream().filter(roleId -> existRels.stream().map(RoleUserRel::getRoleId)
                        .noneMatch(existRoleId -> existRoleId.equals(roleId))).filter(Objects::nonNull).map(roleId -> {
                    Specification<Role> specification = (Specification<Role> & Serializable) (root, criteriaQuery, builder) -> {
                        final List<Predicate> predicates = new ArrayList<>();
                        if ((roleId != null) && (roleId > 0)) {
                            predicates.add(builder.equal(root.get("id"), roleId));
                        }
                        if (!predicates.isEmpty()) {
                            criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
                        }
                        return criteriaQuery.getRestriction();
                    };
                    final Optional<Role> existsRole = roleDao.findOne(specification);
                    if (existsRole.isPresent()) {
                        Role role = existsRole.get();
                        // A role with a null or non-positive tenant id is accepted for a user in
                        // any tenant. Otherwise its tenant must equal the user's tenant.
                        if ((role.getTenantId() == null) ||
                                        (role.getTenantId() <= 0) ||
                                        role.getTenantId().equals(user.getTenantId())) {

                            Integer relType = role.getType();
                            if ((roleType == null) || (relType == roleType)) {
                                logger.info("RoleUserRel.relType = {}", relType);
                                RoleUserRel roleUserRel = new RoleUserRel();
                                roleUserRel.setTenantId(user.getTenantId());
                                roleUserRel.setRoleId(roleId);
                                roleUserRel.setUserId(user.getId());
                                // The org id is recorded only on type-2 rows. Other rows are saved
                                // without one.
                                if (relType.intValue() == 2) {
                                    roleUserRel.setOrgId(orgId);
                                }
                                roleUserRel.setRelType(relType);
                                return roleUserRel;
                            }
                            // In strict mode a mismatch aborts the whole bind, and the transaction
                            // rolls back on the exception. Otherwise the id is silently dropped.
                            if (isStrict) {
                                String message = "角色(id:" + role.getId() + "type:" + relType + ")不是type = " + roleType + "的角色";
                                throw new IllegalArgumentException(message);
                            }
                            return null;
                        }
                        if (isStrict) {
                            String message = "用户(" + user.getId() + ")所在租户(" + user.getTenantId() + ")和角色"
                                    + "(" + role.getId() + ")所在租户(" + role.getTenantId() + ")不一致";
                            throw new IllegalArgumentException(message);
                        }
                        return null;
                    }
                    if (isStrict) {
                        String message = "数据库中不存在角色(id:" + roleId +")";
                        throw new IllegalArgumentException(message);
                    }
                    return null;

                }).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> deletingRoleIds;
        if (isOverwrite) {
            // Roles with id 1 or lower are never selected for deletion by overwrite, even when
            // they are absent from the requested ids.
            deletingRoleIds = existRels.stream().filter(Objects::nonNull).filter(rel -> roleIds.stream().filter(Objects::nonNull)
                    .noneMatch(roleId -> roleId.equals(rel.getRoleId())))
                    .filter(rel -> (rel.getRoleId() > 1))
                    .map(RoleUserRel::getRoleId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        } else {
            deletingRoleIds = null;
        }
        return Triple.of(existRels, insertingRels, deletingRoleIds);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(final Long tenantId, final long userId, final Collection<Long> orgIds, final String modules, final boolean isOverwrite, final boolean isStrict, final boolean needCache) {
        // Both branches run the same lookup. The tenant filter is added only for a positive tenant
        // id, so the branches differ only in the error message.
        User existEntity;
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);
        if ((tenantId != null) && (tenantId > 0)) {
            query.setTenantId(tenantId);
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));
        } else {
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
        }
        bindOrgs(existEntity, orgIds, modules, isOverwrite, isStrict, needCache);
    }

}
