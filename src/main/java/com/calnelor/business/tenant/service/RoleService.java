/*
 * Manages roles and their links to users and resource sets: paging and listing roles, creating,
 * updating and deleting them, binding users, resource sets and single resources, and copying role
 * templates into a tenant. Roles are always saved and flushed before their relation rows are
 * built, so each relation can carry the generated role id. Resources reach a role indirectly,
 * through a per-role custom resource set that is found by role id or created on demand.
 * Cross-system roles are a base role plus per-tenant copies that point back through fromRoleId;
 * doSysRole rebuilds or extends those copies and gives every copy the same resource sets. Most
 * write methods run in a transaction that rolls back on any exception.
 */
package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.constants.ResponseCode;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.OrgRoleCntDTO;
import com.calnelor.domain.tenant.RoleBindDTO;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.domain.tenant.RoleResourcesetRelDto;
import com.calnelor.domain.tenant.RoleUserCntDTO;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.query.ResourcesetQueryHelper;
import com.calnelor.query.RoleQueryHelper;
import com.calnelor.utils.excel.ExcelUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUID;
import io.geewit.web.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Tuple;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose only state is the final, constructor-injected collaborators, so calls
 * share nothing but the database.
 */
@Service
public class RoleService {
    /**
     * Used to log per-row relation deletions and swallowed failures during overwrite binding and
     * batch binding.
     */
    private final static Logger logger = LoggerFactory.getLogger(RoleService.class);

    private final RoleDao roleDao;
    private final UserDao userDao;
    private final RoleUserRelDao roleUserRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final ResourcesetDao resourcesetDao;
    private final TenantDao tenantDao;
    private final FileService fileService;
    private final ResourcesetService resourcesetService;
    private final ResourceService resourceService;

    /**
     * Constructor injection; each field is assigned once here and never reassigned.
     */
    public RoleService(
            RoleDao roleDao,
            UserDao userDao,
            RoleUserRelDao roleUserRelDao,
            RoleResourcesetRelDao roleResourcesetRelDao,
            ResourcesetDao resourcesetDao,
            TenantDao tenantDao,
            FileService fileService,
            ResourcesetService resourcesetService,
            ResourceService resourceService
    ) {
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.roleUserRelDao = roleUserRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.tenantDao = tenantDao;
        this.fileService = fileService;
        this.resourcesetService = resourcesetService;
        this.resourceService = resourceService;
    }

    /**
     * 查询角色分页
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<Role> page(RoleModel.Request.Query query, Pageable pageable) {
        // Fetches the page first, then gets user counts for only the roles on that page in one DAO
        // call, keyed by role id.
        Page<Role> page = this.rawPage(query, pageable);
        if (!page.isEmpty()) {
            // Ids come from the current page only, so the count query is bounded by the page size.
            Set<Long> roleIds = page.stream().map(Role::getId).collect(Collectors.toSet());
            List<RoleUserCntDTO> roleUserCntDTOS = this.roleDao.getRoleUserCntByRoleIds(query.getTenantId(), roleIds);
            Map<Long, Long> map = new HashMap<>();
            // When the count query returns no rows, this block is skipped and each role's userCnt
            // is left as loaded rather than set to 0.
            if (!CollectionUtils.isEmpty(roleUserCntDTOS)) {
                for (RoleUserCntDTO roleUserCntDTO : roleUserCntDTOS) {
                    map.put(roleUserCntDTO.getRoleId(), roleUserCntDTO.getRoleUserCnt());
                }
                // Roles missing from the count rows get 0; for example, page roles 5 and 7 with a
                // single row {5: 3} end up with counts 3 and 0.
                for (Role role : page) {
                    role.setUserCnt(map.getOrDefault(role.getId(), 0L));
                }
            }

        }
        return page;
    }


    /**
     * 前置角色分页
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<Role> preRolePage(RoleModel.Request.Query query, Pageable pageable) {
        // Overwrites the type and attribute set on the caller's query object, so the caller sees
        // these values after the call; no user counts are filled in because rawPage is used
        // directly.
        query.setType(RoleTypeEnum.PRE.getType());
        query.setAttributes(Stream.of("role", "appName", "servicePackageName").collect(Collectors.toSet()));
        return this.rawPage(query, pageable);
    }


    /**
     * 分页查询角色
     *
     * @param query
     * @param pageable
     * @return
     */
    private Page<Role> rawPage(RoleModel.Request.Query query, Pageable pageable) {
        // Chooses between two fetch paths: a tuple projection mapped row by row into Role objects,
        // or a full entity query that loads the named entity graph.
        Page<Role> page;
        if (query.isTupleSelection()) {
            Page<Tuple> tuples = roleDao.findTuples(query, pageable);
            List<Role> contents = tuples.getContent().stream()
                    .map(RoleQueryHelper.tupleMapper(query)).collect(Collectors.toList());
            // The tuple path rebuilds the page by hand, keeping the DAO's total count so that
            // paging metadata stays correct even though the content was remapped.
            page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
        } else {
            Specification<Role> specification = RoleQueryHelper.querySpecification(query);
            page = roleDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
        }
        // Guards against a null page from the DAO, so callers of rawPage receive an empty page
        // rather than null.
        if (page == null) {
            return Page.empty(pageable);
        }
        return page;
    }

    /**
     * 角色分页
     *
     * @param specification
     * @param pageable
     * @return
     */
    public Page<Role> page(Specification<Role> specification, Pageable pageable) {
        // Plain specification paging, with no entity graph and no user counts, unlike the
        // query-based overload.
        return roleDao.findAll(specification, pageable);
    }

    /**
     * 获取角色集合
     *
     * @param query
     * @param sort
     * @return
     */
    public List<Role> list(RoleModel.Request.Query query, Sort sort) {
        // Builds the specification from the query model and returns every match in the given
        // order, without paging.
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return this.roleDao.findAll(specification, sort);
    }

    /**
     * 查询用户角色
     *
     * @param userId
     * @return
     */
    public List<Role> listByUserId(long userId) {
        // Lists only roles with status 1 and with expired ones filtered out, unsorted.
        RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
        roleQuery.setUserId(userId);
        roleQuery.setStatus(1);
        roleQuery.setFilterExpired(true);
        return this.list(roleQuery, Sort.unsorted());
    }

    /**
     * 查询角色集合
     *
     * @param specification
     * @param sort
     * @return
     */
    public List<Role> list(Specification<Role> specification, Sort sort) {
        return roleDao.findAll(specification, sort);
    }

    /**
     * 查询单个角色
     *
     * @param specification
     * @return
     */
    public Role findOne(Specification<Role> specification) {
        // Throws IllegalArgumentException when nothing matches; findByTenantId and findByRoleId
        // depend on this to reject a role outside the tenant.
        return roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("未找到角色实体"));
    }

    /**
     * 新增角色
     *
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.Create model) {
        // Checks run in this order: blank code or name, missing tenant, duplicate code in the
        // tenant, then duplicate name in the tenant; the first failure throws and the transaction
        // rolls back.
        if (
                StringUtils.isBlank(model.getRoleCode())
                        || StringUtils.isBlank(model.getRoleName())
        ) {
            throw new IllegalArgumentException("角色代码或者名称不能为空!");
        }
        Role entity = null;
        if (Objects.isNull(model.getTenantId())) {
            throw new IllegalArgumentException("角色租户不能为空!");
        }
        List<Role> list = this.roleDao.findByListTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        if (!CollectionUtils.isEmpty(list)) {
            throw new IllegalArgumentException("角色代码已存在!");
        }

        List<Role> sameNameRoles = this.roleDao.findByListTenantIdAndName(model.getTenantId(), model.getRoleName());
        if (!CollectionUtils.isEmpty(sameNameRoles)) {
            throw new IllegalArgumentException("角色名称已存在!");
        }

        if (entity == null) {
            entity = new Role();
            entity.setCode(model.getRoleCode());
        }

        // The name is set explicitly from roleName after the bean copy, so that value is the one
        // saved.
        BeanUtils.copyProperties(model, entity);
        entity.setName(model.getRoleName());
        // Flushing here assigns the role id that the relation rows built below depend on.
        entity = this.roleDao.saveAndFlush(entity);
        // Resource sets are bound before resources on purpose: bindResources adds the custom set
        // without overwrite, so an overwriting set binding done afterwards would delete the custom
        // set's link again.
        if (model.getBindResourceSets() != null) {
            //校验合法性
            this.bindResourceSets(model.getTenantId(), entity, model.getBindResourceSets());
        }
        if (null != model.getBindResources()) {
            this.bindResources(entity.getTenantId(), entity, model.getBindResources());
        }
        return entity;
    }

    /**
     * 保存角色+功能集绑定
     *
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Role save(RoleModel.Request.Save model) {
        // Acts as an upsert only for a positive tenant id, matching by tenant and code; a null or
        // zero tenant id always inserts a new role, which is what sysSave relies on when it passes
        // 0.
        Role entity = null;
        if (Objects.nonNull(model.getTenantId()) && model.getTenantId() > 0) {
            entity = this.roleDao.findByTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        }
        if (entity == null) {
            entity = new Role();
            entity.setCode(model.getRoleCode());
        }
        BeanUtils.copyProperties(model, entity);
        // Code and name are replaced only when non-blank, so a blank value in the model keeps what
        // the copy or the lookup left.
        if (StringUtils.isNotBlank(model.getRoleCode())) entity.setCode(model.getRoleCode());
        if (StringUtils.isNotBlank(model.getRoleName())) entity.setName(model.getRoleName());
        entity = roleDao.saveAndFlush(entity);
        // Called unconditionally; bindResourceSets returns early when the binding request or its
        // id list is null.
        this.bindResourceSets(entity, model.getBindResourceSets());

        return entity;
    }


    /**
     * 修改角色
     *
     * @param roleId
     * @param model
     * @param function
     */
    public void updateByCheck(long roleId, RoleModel.Request.Save model, Function<Role, Boolean> function) {
        // Loads the role with its resource sets and hands it to the callback; persisting any
        // change is left to the callback, and its Boolean result is not used.
        Role existEntity = this.findById(roleId);
        function.apply(existEntity);
    }

    /**
     * 修改角色+功能集绑定
     *
     * @param roleId
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Role update(long roleId, RoleModel.Request.Save model) {
        // findById throws for an unknown id, so the copy and save below run only on an existing
        // role.
        Role existEntity = this.findById(roleId);
        BeanUtils.copyProperties(model, existEntity);
        if (StringUtils.isNotBlank(model.getRoleName())) existEntity.setName(model.getRoleName());
        existEntity = roleDao.saveAndFlush(existEntity);

        // Resource-set bindings change only when the request carries a binding object; with null,
        // the existing links are kept.
        if (model.getBindResourceSets() != null) {
            this.bindResourceSets(existEntity, model.getBindResourceSets());
        }
        return existEntity;
    }

    /**
     * 根据角色ID查询角色
     *
     * @param roleId
     * @return
     */
    public Role findById(long roleId) {
        // Never returns null: a missing id throws, and the returned role carries its non-null
        // resource sets as loaded by the resource set service.
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        // 设置功能集
        List<Resourceset> resourcesets = resourcesetService.listByRoleId(roleId);
        final Set<ResourcesetDto> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        role.setResourcesets(resourcesetSet);
        return role;
    }

    /**
     * 根据租户查询角色
     *
     * @param tenantId
     * @param roleId
     * @return
     */
    public Role findByTenantId(long tenantId, long roleId) {
        // Tenant-scoped lookup that throws through findOne when the role is not in the tenant,
        // then attaches resource sets and, when present, resources.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        final Role role = this.findOne(specification);
        List<Resourceset> resourcesets = resourcesetService.listByRoleId(role.getId());
        final Set<ResourcesetDto> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        ResourcesetModel.Request.Query resourcesetQuery = new ResourcesetModel.Request.Query();
        resourcesetQuery.setRoleId(roleId);
        // Looks up the resource set tied to this role by role id, which is how bindResources
        // records the role's custom set; resources are filled only when such a set exists.
        final Optional<Resourceset> customResourceset = resourcesetService.findOne(resourcesetQuery);
        if (customResourceset.isPresent()) {
            final Resourceset resourceset = customResourceset.get();
            List<Resource> resources = resourceService.listByResourcesetId(resourceset.getResourcesetId(), 1);
            final Set<ResourceDto> resourceSet = resources.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            //设置功能
            role.setResources(resourceSet);
        }
        //设置功能集
        role.setResourcesets(resourcesetSet);
        return role;
    }

    /**
     * 根据角色ID查询
     *
     * @param tenantId
     * @param roleId
     * @return
     */
    public Role findByRoleId(Long tenantId, Long roleId) {
        // Only finds the tenant-scoped role; unlike findByTenantId, it does not attach resource
        // sets or resources.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return this.findOne(specification);
    }

    /**
     * 根据角色ID查询绑定信息
     *
     * @param tenantId
     * @param roleId
     * @return
     */
    public RoleBindDTO findBindedById(Long tenantId, Long roleId) {
        // Copies matching bean properties from the tenant-scoped role into the binding DTO; a
        // missing role throws before the copy.
        final Role role = this.findByRoleId(tenantId, roleId);
        RoleBindDTO roleBindDTO = new RoleBindDTO();
        BeanUtils.copyProperties(role, roleBindDTO);
        return roleBindDTO;
    }

    /**
     * 删除角色
     *
     * @param roleId
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long roleId) {
        // A null or non-positive tenant id marks a system role, which is refused; for example, the
        // tenant-0 base role made by sysSave cannot be deleted here.
        Role role = this.findById(roleId);
        if (role.getTenantId() != null && role.getTenantId() > 0) {
            this.commonDeleteRole(roleId);
        } else {
            throw new IllegalArgumentException("系统角色不能删除");
        }
    }

    /**
     * 删除角色基
     *
     * @param roleId
     */
    public void commonDeleteRole(Long roleId) {
        // Has no transaction annotation of its own; when reached through deleteById it runs inside
        // that method's transaction.
        long userCount = roleUserRelDao.countByRoleId(roleId);
        // Any user relation blocks deletion; relation rows for resource sets and users are removed
        // only after the role row itself is deleted.
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }
        roleDao.deleteById(roleId);
        roleResourcesetRelDao.deleteByRoleId(roleId);
        roleUserRelDao.deleteByRoleId(roleId);
    }

    /**
     * 按租户id和角色id修改 角色+功能集绑定
     *
     * @param tenantId
     * @param roleId
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Role updateByTenantId(long tenantId, long roleId, RoleModel.Request.Save model) {
        // findByTenantId throws when the role belongs to another tenant, so the update cannot
        // reach across tenants.
        Role existEntity = this.findByTenantId(tenantId, roleId);
        // Relation collections and tags are excluded from the copy, so the request cannot replace
        // them through plain property copying.
        BeanUtils.copyProperties(model, existEntity,
                Stream.of("roleResourcesetRels", "roleUserRels", "tags").toArray(String[]::new));
        if (StringUtils.isNotBlank(model.getRoleName())) existEntity.setName(model.getRoleName());
        existEntity = roleDao.saveAndFlush(existEntity);

        if (model.getBindResourceSets() != null) {
            //校验合法性
            this.bindResourceSets(tenantId, existEntity, model.getBindResourceSets());
        }

        // Same order as create: set bindings first, then resources through the custom set, so the
        // custom set is not removed by an overwriting set binding.
        if (null != model.getBindResources()) {
            //绑定功能
            this.bindResources(tenantId, existEntity, model.getBindResources());
        }
        return existEntity;
    }

    /**
     * 删除角色
     *
     * @param tenantId
     * @param roleId
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        // The result is discarded; the call is made only so that a role outside the tenant raises
        // an exception before anything is deleted.
        this.findByTenantId(tenantId, roleId);
        // Unlike deleteById, no system-role check is made here; only the tenant match and the
        // absence of user relations are required.
        long userCount = roleUserRelDao.countByRoleId(roleId);
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }
        roleDao.deleteById(roleId);
        roleResourcesetRelDao.deleteByRoleId(roleId);
        roleUserRelDao.deleteByRoleId(roleId);
    }

    /**
     * 角色绑定用户
     *
     * @param roleId
     * @param bindUsers
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long roleId, RoleModel.Request.BindUsers bindUsers) {
        // A null request is a no-op rather than an error.
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(roleId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * 角色绑定用户
     *
     * @param roleId
     * @param userIds
     * @param isOverwrite
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long roleId, Collection<Long> userIds, boolean isOverwrite) {
        // New relations are made only for non-null listed ids that have no relation yet; ids with
        // no user record are skipped without error.
        final Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        List<RoleUserRel> existRels = roleUserRelDao.findByRoleId(roleId);
        Set<RoleUserRel> insertingRels = userIds.stream()
                .filter(Objects::nonNull)
                .filter(userId -> existRels.stream().map(RoleUserRel::getUserId).noneMatch(relUserId -> relUserId.equals(userId)))
                .map(userId -> {
                    Optional<User> userOptional = userDao.findById(userId);
                    if (userOptional.isPresent()) {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        // Each new relation takes the user's own tenant id and the role's type, so
                        // one role can hold relations in several tenants.
                        roleUserRel.setTenantId(userOptional.get().getTenantId());
                        roleUserRel.setRelType(role.getType());
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setUserId(userId);
                        return roleUserRel;
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
        if (!insertingRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(insertingRels);
        }
        // Inserts run before deletes. With overwrite, existing relations whose user is not listed
        // are removed in one batch, so an empty list unbinds every user of a tenant's own role. A
        // role shared by tenants (a preset role) only loses relations in the listed users' tenants.
        if (isOverwrite) {
            // delete
            Set<Long> listedTenantIds = Stream.concat(insertingRels.stream(), existRels.stream().filter(rel -> userIds.contains(rel.getUserId())))
                    .map(RoleUserRel::getTenantId).collect(Collectors.toSet());
            // Worked case: a tenant-0 role has users A and B in tenant 1 and C in tenant 2; the
            // list [A, D] with D in tenant 3 inserts D, the listed tenants become {1, 3}, so B is
            // removed and C is kept.
            Set<Long> relIds = existRels.stream()
                    .filter(rel -> Objects.equals(rel.getTenantId(), role.getTenantId()) || listedTenantIds.contains(rel.getTenantId()))
                    .filter(rel -> userIds.stream().noneMatch(userId -> rel.getUserId().equals(userId)))
                    .map(RoleUserRel::getId).collect(Collectors.toSet());
            if (relIds != null && !relIds.isEmpty()) {
                roleUserRelDao.deleteAllByIdInBatch(relIds);
            }
        }
    }

    /**
     * 修改 角色 状态
     *
     * @param roleId
     * @param status
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long roleId, int status) {
        // Tenant id 0 means no tenant restriction, because updateStatus only adds a tenant filter
        // for positive ids.
        this.updateStatus(0, roleId, status);
    }

    /**
     * 启用角色
     *
     * @param roleId
     */
    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        // Status 1 is the value that listByUserId filters on.
        this.updateStatus(roleId, 1);
    }


    /**
     * 停用角色
     *
     * @param roleId
     */
    @Transactional(rollbackFor = Exception.class)
    public void disable(long roleId) {
        // Sets status 0 by the same checked update path as enable.
        this.updateStatus(roleId, 0);
    }


    /**
     * 修改角色状态
     *
     * @param tenantId
     * @param roleId
     * @param status
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long tenantId, long roleId, int status) {
        // Checks that the role exists (and belongs to the tenant when one is given) before the
        // direct status update, so an unknown id throws instead of updating nothing.
        final RoleModel.Request.Query query = new RoleModel.Request.Query();
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        query.setId(roleId);
        final Specification<Role> specification = RoleQueryHelper.queryOneSpecification(query);
        roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("找不到角色实体(" + roleId + ")"));
        roleDao.updateStatus(roleId, status);
    }

    /**
     * 角色绑定 功能集
     *
     * @param roleId
     * @param bindResourceSets
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Loads the role through findById so an unknown id throws; the role's own tenant id then
        // becomes the tenant of any new relation.
        Role role = findById(roleId);
        this.bindResourceSets(role, bindResourceSets);
    }

    /**
     * 角色绑定 功能集
     *
     * @param tenantId
     * @param role
     * @param bindResourceSets
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Long tenantId, Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // A null request or null id list leaves bindings untouched, so overwrite never runs
        // without an explicit list.
        if (bindResourceSets == null || bindResourceSets.getResourcesetIds() == null) {
            return;
        }
        // Ids with no resource set record are dropped here; only sets found by the DAO can gain a
        // relation.
        List<Resourceset> resourceSetList = resourcesetDao.findByResourcesetIds(bindResourceSets.getResourcesetIds());
        List<RoleResourcesetRel> existRels = roleResourcesetRelDao.findByRoleId(role.getId());
        // When none of the ids resolve, only the overwrite step runs; for example, ids [99] with
        // no such set and overwrite on remove every existing link of the role.
        if (CollectionUtils.isEmpty(resourceSetList)) {
            this.bindResourceSetsOverwrite(existRels, bindResourceSets);
            return;
        }
        // The already-bound ids are taken from relations loaded before the insert, so existing
        // links are not duplicated.
        Set<Long> bindedResourceSetIds = existRels.stream()
                .map(rel -> rel.getResousesetId()).collect(Collectors.toSet());
        //绑定新的功能集
        Set<RoleResourcesetRel> insertingRels = resourceSetList.stream()
                .filter(rl -> !bindedResourceSetIds.contains(rl.getResourcesetId()))
                .map(resourceset -> {
                    RoleResourcesetRel insertingRel = new RoleResourcesetRel();
                    // The relation tenant comes from the tenantId argument, not from the role.
                    insertingRel.setTenantId(tenantId);
                    insertingRel.setRoleId(role.getId());
                    insertingRel.setResousesetId(resourceset.getResourcesetId());
                    return insertingRel;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(insertingRels)) {
            roleResourcesetRelDao.saveAllAndFlush(insertingRels);
        }
        //是否覆盖
        this.bindResourceSetsOverwrite(existRels, bindResourceSets);
    }

    private void bindResourceSetsOverwrite(
            List<RoleResourcesetRel> existRels,
            RoleModel.Request.BindResourceSets bindResourceSets
    ) {
        // Without overwrite nothing is removed; with it, each existing link whose set id is not in
        // the request is deleted on its own.
        if (bindResourceSets.isOverwrite()) {
            existRels.stream()
                    .filter(rel -> bindResourceSets.getResourcesetIds().stream().noneMatch(resourcesetId -> resourcesetId.equals(rel.getResousesetId())))
                    .forEach(rel -> {
                        logger.info("deleting Role-Resourceset-Rel record, {}", rel);
                        // A failed delete is logged and skipped, so the remaining deletions still
                        // run.
                        try {
                            roleResourcesetRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * 角色绑定 功能集
     *
     * @param role
     * @param bindResourceSets
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Uses the role's own tenant id for new relations.
        this.bindResourceSets(role.getTenantId(), role, bindResourceSets);
    }

    /**
     * 批量绑定 角色 与 功能集
     *
     * @param bindResourceSets
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(List<RoleModel.Request.BindResourceSet> bindResourceSets) {
        // An empty or null list returns a failure response without touching the database.
        if (CollectionUtils.isEmpty(bindResourceSets)) {
            return ResponseBoolenEntity.fail(ResponseCode.FAIL, "入参列表不能为空");
        }

        List<RoleModel.Request.BindResourceSet> resultBindResourceSet = new ArrayList<>(bindResourceSets.size());
        List<RoleModel.Request.BindResourceSet> successResult = new ArrayList<>();
        Set<RoleResourcesetRel> roleResourcesetRels = new HashSet<>();
        for (RoleModel.Request.BindResourceSet bindResourceSet : bindResourceSets) {
            // Each entry resolves its role by tenant and code; zero or several matches mark the
            // entry failed and build no relation for it.
            List<Role> rolses = roleDao.findByTenantIdAndRoleCodes(bindResourceSet.getTenantId(), Stream.of(bindResourceSet.getRoleCode()).collect(Collectors.toList()));
            if (CollectionUtils.isEmpty(rolses)) {
                bindResourceSet.setMsg("没有返现角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
                continue;
            }
            if (rolses.size() > 1) {
                bindResourceSet.setMsg("发现多个角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
                continue;
            }
            successResult.add(bindResourceSet);
            // Exactly one role reaches this point, so this builds a single relation linking the
            // entry's resource set to that role in the entry's tenant.
            List<RoleResourcesetRel> rels = rolses.stream().map(role -> {
                RoleResourcesetRel roleResourcesetRel = new RoleResourcesetRel();
                roleResourcesetRel.setResousesetId(bindResourceSet.getResourceSetId());
                roleResourcesetRel.setRoleId(role.getId());
                roleResourcesetRel.setTenantId(bindResourceSet.getTenantId());
                return roleResourcesetRel;
            }).collect(Collectors.toList());

            roleResourcesetRels.addAll(rels);
        }

        try {
            // All collected relations are stored in one batch, so a single failure marks every
            // matched entry failed with the exception message and rolls the batch back.
            roleResourcesetRelDao.saveAllAndFlush(roleResourcesetRels);
            successResult.forEach(se -> {
                se.setResult(true);
            });
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            for (RoleModel.Request.BindResourceSet se : successResult) {
                se.setResult(false);
                se.setMsg(e.getMessage());
            }

        }


        // The returned list puts matched entries first, in input order, followed by the unmatched
        // ones, and each entry is the caller's object updated in place.
        successResult.addAll(resultBindResourceSet);

        // The outer response is ok even when the batch save failed; the per-entry result flags and
        // messages carry the outcome.
        return ResponseBoolenEntity.ok(true, successResult);
    }


    /**
     * 角色绑定用户
     *
     * @param tenantId
     * @param roleId
     * @param userIds
     * @param isOverwrite
     * @param relType
     */
    public void bindUsers(long tenantId, long roleId, List<Long> userIds, boolean isOverwrite, Integer relType) {
        // Has no transaction annotation; the BindUsers overload that wraps it does, so a call
        // through that overload runs all steps in one transaction.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        final Specification<Role> specification = RoleQueryHelper.queryOneSpecification(query);
        // The role must match both tenant and id, and that check runs before the null check on
        // userIds.
        final Role existsRole = roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        List<RoleUserRel> existRels = roleUserRelDao.findByRoleId(existsRole.getId());
        if (null == userIds) {
            throw new IllegalArgumentException("参数缺少用户id集合");
        }

        Set<RoleUserRel> insertingRels = userIds.stream()
                .filter(Objects::nonNull)
                .filter(userId -> existRels.stream().map(RoleUserRel::getUserId).noneMatch(relUserId -> relUserId.equals(userId)))
                .map(userId -> {
                    Optional<User> userOptional = userDao.findById(userId);
                    if (userOptional.isPresent()) {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        roleUserRel.setTenantId(userOptional.get().getTenantId());
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setUserId(userId);
                        // The relation type comes from the relType argument here, not from the
                        // role's type as in the other bindUsers overload.
                        roleUserRel.setRelType(relType);
                        return roleUserRel;
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
        if (!insertingRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(insertingRels);
        }
        // Overwrite removes every existing relation whose user is not listed, whatever its tenant;
        // an empty list with overwrite removes them all, one row at a time, logging and skipping
        // failures.
        if (isOverwrite) {
            existRels.stream()
                    .filter(rel -> userIds.stream().noneMatch(userId -> rel.getUserId().equals(userId)))
                    .forEach(rel -> {
                        logger.info("deleting Role-User-Rel record, {}", rel);
                        try {
                            roleUserRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }

    }

    /**
     * 角色绑定用户
     *
     * @param tenantId
     * @param roleId
     * @param bindUsers
     * @param relType
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers, Integer relType) {
        // A null request is a no-op; otherwise the request's ids and overwrite flag are forwarded
        // with the given relation type.
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(tenantId, roleId, bindUsers.getUserIds(), bindUsers.isOverwrite(), relType);
    }

    /**
     * 跨系统新建角色
     *
     * @param model
     */
    @Transactional(rollbackFor = Exception.class)
    public void sysSave(RoleModel.Request.SysCreate model) {
        // Both id sets must be non-empty before nulls are removed; a set holding only nulls passes
        // this check and then becomes empty.
        checkResourceSetIdsAndTenantIds(model.getResourcesetIds(), model.getTenantIds());

        model.setResourcesetIds(model.getResourcesetIds().stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        model.setTenantIds(model.getTenantIds().stream().filter(Objects::nonNull).collect(Collectors.toSet()));

        // The base role gets a random UUID code and tenant 0; since save inserts whenever the
        // tenant id is 0, each call creates a new base role.
        String roleCode = UUID.randomUUID().toString();
        RoleModel.Request.Save save = new RoleModel.Request.Save();
        BeanUtils.copyProperties(model, save);
        save.setRoleCode(roleCode);
        save.setTenantId(0L);
        Role role = this.save(save);
        // Override mode removes any existing tenant copies before rebuilding them, although a
        // newly saved role has none yet.
        doSysRole(role, model, true);
    }

    /**
     * 检测入参  功能集id  和权限范围的租户id
     *
     * @param resourceSetIds
     * @param tenantIds
     */
    private void checkResourceSetIdsAndTenantIds(Set<Long> resourceSetIds, Set<Long> tenantIds) {
        // Rejects null as well as empty sets, since CollectionUtils.isEmpty treats both as empty.
        if (CollectionUtils.isEmpty(resourceSetIds)) {
            throw new IllegalArgumentException("绑定资源集为空");
        }
        if (CollectionUtils.isEmpty(tenantIds)) {
            throw new IllegalArgumentException("绑定租户信息为空");
        }
    }

    /**
     * 跨系统修改角色
     *
     * @param roleId
     * @param model
     */
    @Transactional(rollbackFor = Exception.class)
    public void sysUpdate(Long roleId, RoleModel.Request.SysCreate model) {
        checkResourceSetIdsAndTenantIds(model.getResourcesetIds(), model.getTenantIds());
        model.setResourcesetIds(model.getResourcesetIds().stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        model.setTenantIds(model.getTenantIds().stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        // findById throws for an unknown id, so the null check on the next line is never reached
        // with a missing role.
        Role role = this.findById(roleId);
        if (null == role) throw new IllegalArgumentException("未找到角色(" + roleId + ")");
        // Name, status and description are taken from the request, and doSysRole then copies the
        // same values into each rebuilt tenant copy.
        role.setName(model.getRoleName());
        role.setStatus(model.getStatus());
        role.setRoleDesc(model.getRoleDesc());
        doSysRole(role, model, true);
    }

    /**
     * 跨系统角色同步到租户并绑定功能集
     *
     * @param role
     * @param model
     * @param isOverride
     */
    private void doSysRole(Role role, RoleModel.Request.SysCreate model, boolean isOverride) {
        // A base role without an id cannot be linked to copies, so the role is logged and the call
        // fails.
        if (role.getId() == null) {
            logger.error("新建系统角色获取roleId失败,{}", JsonUtils.toJson(role));
            throw new IllegalArgumentException("新建系统角色失败");
        }

        // In override mode, every role whose fromRoleId is this role is deleted, and then the
        // resource-set links of those copies and of the base role itself are deleted, so the steps
        // below rebuild everything from the request.
        if (isOverride) {
            RoleModel.Request.Query query = new RoleModel.Request.Query();
            query.setFromRoleId(role.getId());
            List<Role> delRoles = this.list(query, Sort.unsorted());
            if (
                    null != delRoles
            ) {
                roleDao.deleteAll(delRoles);
                delRoles.add(role);
                delRoles.forEach(r -> {
                    List<RoleResourcesetRel> existRels = roleResourcesetRelDao.findByRoleId(r.getId());
                    existRels.forEach(rel -> {
                        roleResourcesetRelDao.deleteById(rel.getId());
                    });
                });
            }
        }
        List<Role> saveRoles = Stream.of(role).collect(Collectors.toList());
        // Tenant ids with no tenant record are skipped silently; for an existing tenant, existing
        // copies are reused and otherwise one copy is created with the base code, the request's
        // name, description and status, and a fromRoleId back-link.
        model.getTenantIds().forEach(tenantId -> {
            Optional<Tenant> optionalTenant = tenantDao.findById(tenantId);
            if (optionalTenant.isPresent()) {
                List<Role> existRoles = roleDao.findByTenantIdAndFromRoleId(tenantId, role.getId());
                if (
                        CollectionUtils.isEmpty(existRoles)
                ) {
                    Role r = new Role();
                    r.setCode(role.getCode());
                    r.setName(model.getRoleName());
                    r.setRoleDesc(model.getRoleDesc());
                    r.setStatus(model.getStatus());
                    r.setTenantId(tenantId);
                    r.setFromRoleId(role.getId());
                    Role saveRole = roleDao.saveAndFlush(r);
                    saveRoles.add(saveRole);
                } else {
                    saveRoles.addAll(existRoles);
                }
            }
        });
        List<RoleResourcesetRel> insertingRels = new ArrayList<>();
        // Every role collected above, including the base role, gets a link to each existing set id
        // unless a link for that role, set and tenant already exists.
        saveRoles.forEach(r -> {
            model.getResourcesetIds().forEach(setId -> {
                Optional<Resourceset> optionalResourceset = resourcesetDao.findById(setId);
                if (optionalResourceset.isPresent()) {
                    // Worked case: base role 10 in tenant 0, tenants {3, 4}, sets {7} gives links
                    // (10, 7, 0), (copy in 3, 7, 3) and (copy in 4, 7, 4).
                    RoleResourcesetRel existRel = roleResourcesetRelDao.findByRoleIdAndResourcesetIdAndTenantId(r.getId(), setId, r.getTenantId());
                    if (null == existRel) {
                        RoleResourcesetRel rel = new RoleResourcesetRel();
                        rel.setResousesetId(setId);
                        rel.setRoleId(r.getId());
                        rel.setTenantId(r.getTenantId());
                        insertingRels.add(rel);
                    }
                }
            });
        });
        if (
                !CollectionUtils.isEmpty(insertingRels)
        ) {
            // New links are saved and flushed one at a time, in the order they were collected.
            insertingRels.forEach(roleResourcesetRelDao::saveAndFlush);
        }

    }

    /**
     * 跨系统角色信息查询
     *
     * @param roleId
     * @return
     */
    public Role sysInfo(long roleId) {
        // Returns the role with the tenant ids of the roles found by the fromRoleId query, and
        // with the status-1 resource sets linked to it.
        Role role = this.findById(roleId);
        if (null == role) throw new IllegalArgumentException("未找到角色(" + roleId + ")");
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setFromRoleId(roleId);
        query.setTenantId(0L);
        List<Role> roles = roleDao.findAll(RoleQueryHelper.querySpecification(query));
        Set<Long> tenantIds = roles.stream().map(Role::getTenantId).collect(Collectors.toSet());
        role.setTenantIds(tenantIds);

        ResourcesetModel.Request.Query resourcesetQuery = new ResourcesetModel.Request.Query();
        resourcesetQuery.setRoleId(roleId);
        resourcesetQuery.setStatus(1);
        List<Resourceset> resourcesets = resourcesetDao.findAll(ResourcesetQueryHelper.querySpecification(resourcesetQuery));
        // Replaces the resource sets that findById attached with the status-filtered ones, and
        // also exposes their ids as a separate set.
        role.setResourcesets(new HashSet<>(resourcesets));
        Set<Long> resourcesetIds = resourcesets.stream().map(Resourceset::getResourcesetId).collect(Collectors.toSet());
        role.setResourcesetIds(resourcesetIds);
        return role;
    }

    /**
     * 查询角色id根据租户id和角色code
     *
     * @param tenantId
     * @param roleCode
     * @return
     */
    public Long findIdByTenantIdAndCode(long tenantId, String roleCode) {
        // Returns only the id, as given by the DAO, for the tenant and code pair.
        return roleDao.findIdByTenantIdAndCode(tenantId, roleCode);
    }

    /**
     * 导入系统角色
     *
     * @param roleId
     * @param file
     * @return
     */
    public ResponseEntity<Long> importSysData(long roleId, MultipartFile file) {
        // Reads rows with the named template, validates each row, collects tenant and set ids from
        // every resolvable value, and then extends the role's tenant copies and links without
        // removing any.
        final Role role = this.findById(roleId);
        if (null == role) throw new IllegalArgumentException("未找到角色(" + roleId + ")");
        List<String> errorMsg = new ArrayList<>();
        String template = "sys_role_rel.json";
        List<RoleResourcesetRelDto> list = ExcelUtils.list(file, template, RoleResourcesetRelDto.class);
        Set<Long> tenantIds = new HashSet<>();
        Set<Long> resourcesetIds = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            RoleResourcesetRelDto r = list.get(i);
            // Error messages count rows from 1, and a row can yield several messages; an error
            // does not stop the row from contributing the ids that did resolve.
            if (
                    StringUtils.isBlank(r.getTenantCode()) && StringUtils.isNotBlank(r.getResourcesetCodes())
            ) {
                String msg = "导入第 " + (i + 1) + " 行失败，租户编号不能为空！";
                errorMsg.add(msg);
            }
            if (
                    StringUtils.isNotBlank(r.getTenantCode()) && StringUtils.isBlank(r.getResourcesetCodes())
            ) {
                String msg = "导入第 " + (i + 1) + " 行失败，功能集编号不能为空！";
                errorMsg.add(msg);
            }
            // The tenant lookup runs for every row, including rows whose tenant code is blank, and
            // an unresolved code adds its own error message.
            Long tenantId = tenantDao.findTenantIdByTenantCode(r.getTenantCode());
            if (tenantId == null) {
                String msg = "导入第 " + (i + 1) + " 行失败，租户编号【" + r.getTenantCode() + "】不存在！";
                errorMsg.add(msg);
            } else {
                tenantIds.add(tenantId);
                if (StringUtils.isNotBlank(r.getResourcesetCodes())) {
                    // Codes are split on commas as they are, so any spaces around a code stay part
                    // of that code in the lookup.
                    String[] arr = r.getResourcesetCodes().split(",");
                    for (String setCode : arr
                    ) {
                        Long resourcesetId = resourcesetDao.findByResourcesetCode(setCode);
                        if (null == resourcesetId) {
                            String msg = "导入第 " + (i + 1) + " 行失败，功能集编号【" + setCode + "】不存在！";
                            errorMsg.add(msg);
                        } else {
                            resourcesetIds.add(resourcesetId);
                        }
                    }
                }
            }
        }
        RoleModel.Request.SysCreate sysCreate = new RoleModel.Request.SysCreate();
        sysCreate.setResourcesetIds(resourcesetIds);
        sysCreate.setTenantIds(tenantIds);
        sysCreate.setRoleDesc(role.getRoleDesc());
        sysCreate.setRoleName(role.getName());
        sysCreate.setStatus(role.getStatus());
        // Override is false, so existing copies and links are kept, and new ones are added for the
        // imported tenants and sets.
        doSysRole(role, sysCreate, false);
        Long fileId = fileService.uploadMsgExcel(errorMsg);
        ResponseEntity<Long> restResponse = new ResponseEntity<>();
        // Code is "0" when the error file upload returns an id and "1" when it returns null; the
        // message holds the error count and the list of errors.
        restResponse.setCode(null == fileId ? "1" : "0");
        restResponse.setResult(fileId);
        restResponse.setMessage("导入完成，合计" + errorMsg.size() + "个错误," + errorMsg);
        return restResponse;
    }

    /**
     * 角色解绑用户
     *
     * @param tenantId
     * @param roleId
     * @param unbindUsers
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, long roleId, RoleModel.Request.UnbindUsers unbindUsers) {

        // A null or empty id set does nothing; otherwise a batch delete by tenant, role and user
        // ids runs first, followed by a per-user delete for each non-null id.
        final Set<Long> userIds = unbindUsers.getUserIds();
        if (!CollectionUtils.isEmpty(userIds)) {
            roleUserRelDao.deleteByTenantIdAndRoleIdAndUserIds(tenantId, roleId, userIds);
            userIds.stream()
                    .filter(Objects::nonNull)
                    .forEach(userId -> roleUserRelDao.deleteByTenantIdAndUserIdAndRoleId(tenantId, userId, roleId));
        }
    }

    /**
     * copy role
     *
     * @param tenantId
     * @param roleTemplates
     * @return
     */
    public Set<Role> copyRoleTempates(long tenantId, Collection<Role> roleTemplates) {

        // For each template, the role is copied without its id and relation collections, moved
        // into the tenant, and saved and flushed to get its new id.
        Set<Role> copiedRoles = new HashSet<>(roleTemplates.size());
        Set<RoleResourcesetRel> allCopiedRoleResourcesetRels = new HashSet<>();
        if (!CollectionUtils.isEmpty(roleTemplates)) {

            for (Role roleTemplate : roleTemplates) {
                Role copiedRole = new Role();
                BeanUtils.copyProperties(roleTemplate, copiedRole, Stream.of("id", "roleResourcesetRels", "roleUserRels").toArray(String[]::new));
                copiedRole.setTenantId(tenantId);
                copiedRole = roleDao.saveAndFlush(copiedRole);
                // 复制功能集
                List<RoleResourcesetRel> roleResourcesetRels = roleTemplate.getRoleResourcesetRels();
                if (!CollectionUtils.isEmpty(roleResourcesetRels)) {
                    for (RoleResourcesetRel roleResourcesetRel : roleResourcesetRels) {
                        RoleResourcesetRel copiedRoleResourcesetRel = new RoleResourcesetRel();
                        // Each template link is copied without its id and re-pointed at the new
                        // role and tenant; all links are saved in one batch after every role has
                        // been saved.
                        BeanUtils.copyProperties(roleResourcesetRel, copiedRoleResourcesetRel, Stream.of("id").toArray(String[]::new));
                        copiedRoleResourcesetRel.setTenantId(tenantId);
                        copiedRoleResourcesetRel.setRoleId(copiedRole.getId());

                        allCopiedRoleResourcesetRels.add(copiedRoleResourcesetRel);

                    }
                }
                copiedRoles.add(copiedRole);
            }

        }

        // An empty template collection or templates without links skip the batch save and return
        // an empty or link-less result.
        if (!CollectionUtils.isEmpty(allCopiedRoleResourcesetRels)) {
            roleResourcesetRelDao.saveAllAndFlush(allCopiedRoleResourcesetRels);
        }


        return copiedRoles;
    }


    /**
     * 角色和功能集关系
     *
     * @param tenantId
     * @param query
     * @return
     */
    public List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query) {
        // Delegates with a null third argument to the DAO's export query.
        return roleDao.findRolesResourcesetRel(tenantId, query, null);
    }

    /**
     * 角色和账号关系
     *
     * @param tenantId
     * @param query
     * @return
     */
    public List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId, RoleModel.Request.Export query) {
        // Delegates with a null third argument to the DAO's account-export query.
        return roleDao.findRolesRelAccount(tenantId, query, null);
    }

    public List<RoleUserRel> listRoleUserRel(Long tenantId, Long roleId, Long userId) {
        // Tenant id is required and throws NullPointerException with the given message when null;
        // role and user ids are passed on as they are.
        Objects.requireNonNull(tenantId, "tenantId is not allow null");
        Specification<RoleUserRel> specification = RoleQueryHelper.queryRoleUserRelSpecification(tenantId, roleId, userId);
        return this.roleUserRelDao.findAll(specification);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(
            Long tenantId,
            Role role,
            ResourcesetModel.Request.BindResources bindResources
    ) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setRoleId(role.getId());
        // The role's custom set is found by role id; when present, resources are bound to it
        // directly, and otherwise a new set is created that carries the resources and the role id.
        Optional<Resourceset> optionalResourceset = resourcesetService.findOne(query);
        Resourceset resourceset = null;
        List<Long> resourcesetIds = null;
        if (optionalResourceset.isPresent()) {
            resourceset = optionalResourceset.get();
            resourcesetService.bindResources(resourceset, bindResources);
            resourcesetIds = Lists.newArrayList(resourceset.getResourcesetId());
        } else {
            //如果此角色下自定义功能集不存在，则创建
            ResourcesetModel.Request.Create create = new ResourcesetModel.Request.Create();
            // A new custom set gets the role name plus a fixed suffix, a random UUID code, status
            // 1 and app id 1, with app validation turned off.
            create.setResourcesetName(role.getName() + "_自定义功能集");
            create.setResourcesetCode(UUID.randomUUID().toString());
            create.setResourcesetDesc("自定义功能集");
            create.setStatus(1);
            create.setAppId(1L);
            create.setValidatedAppId(false);
            create.setBindResources(bindResources);
            create.setRoleId(role.getId());
            resourceset = resourcesetService.create(create);
            resourcesetIds = Lists.newArrayList(resourceset.getResourcesetId());
        }
        // Links the custom set to the role without overwrite, so other set links stay; if the link
        // already exists, bindResourceSets skips the insert.
        RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
        bindResourceSets.setOverwrite(false);
        bindResourceSets.setResourcesetIds(resourcesetIds);
        this.bindResourceSets(role, bindResourceSets);
    }

    public List<OrgRoleCntDTO> getOrgRoleCntByGradingRoleIds(Long tenantId, Set<Long> roleIds) {
        // Delegates the count query for the given tenant and role ids directly to the DAO.
        return roleDao.getOrgRoleCntByGradingRoleIds(tenantId, roleIds);
    }

    public void disableOrgRolesByGradingRoleId(Long roleId) {
        // Bulk DAO update with no existence check on the role id beforehand.
        roleDao.disableOrgRolesByGradingRoleId(roleId);
    }

    public List<Role> findByTenantIdAndFromRoleId(long tenantId, Long roleId) {
        // Returns the tenant copies linked to the given base role, the same lookup doSysRole uses
        // to reuse copies.
        return roleDao.findByTenantIdAndFromRoleId(tenantId, roleId);
    }

    public void deleteByTenantIdAndIds(long tenantId, List<Long> ids){
        // Deletes by id only within the given tenant, through a single DAO call with no existence
        // check or user-relation check first.
        roleDao.deleteByTenantIdAndIds(tenantId,ids);
    }
}
