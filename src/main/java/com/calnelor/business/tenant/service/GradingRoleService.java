/*
 * Handles grading roles on top of RoleService, which does the generic role work. Every entry point
 * first checks that the role really has the grading type. On top of that it keeps two things in
 * step: the org scope, stored as gradingRoleId on OrgStruct, and the org roles made from the
 * grading role. Reads go through toDTO, which adds a user count and an org-role count.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.domain.tenant.GradingRoleDTO;
import com.calnelor.domain.tenant.GradingRoleOrg;
import com.calnelor.domain.tenant.OrgRoleCntDTO;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 分级管理角色 (type 1) 服务类. A grading role manages the orgs whose gradingRoleId it is (and the
 * orgs below them); org roles (type 2) are made from it (fromRoleId).
 */
@Service
public class GradingRoleService {

    /**
     * Type value every role handled here must carry; it is also written into create and update
     * models and passed as the relation type when binding users.
     */
    private static final Integer GRADING_TYPE = RoleTypeEnum.HIERARCHY.getType();

    private final RoleService roleService;
    private final OrgRoleService orgRoleService;
    private final ResourcesetService resourcesetService;
    private final RoleDao roleDao;
    private final RoleUserRelDao roleUserRelDao;
    private final OrgStructDao orgStructDao;

    public GradingRoleService(RoleService roleService,
                              OrgRoleService orgRoleService,
                              ResourcesetService resourcesetService,
                              RoleDao roleDao,
                              RoleUserRelDao roleUserRelDao,
                              OrgStructDao orgStructDao) {
        this.roleService = roleService;
        this.orgRoleService = orgRoleService;
        this.resourcesetService = resourcesetService;
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.orgStructDao = orgStructDao;
    }

    /**
     * 分级管理角色分页, 带绑定用户数和组织角色数
     */
    public Page<GradingRoleDTO> page(RoleModel.Request.Query query, Pageable pageable) {
        // The caller's type is overwritten, so this page never returns other role types; note that
        // the query object itself is changed.
        query.setType(GRADING_TYPE);
        Page<Role> page = roleService.page(query, pageable);
        Set<Long> roleIds = page.stream().map(Role::getId).collect(Collectors.toSet());
        // Org-role counts come from one query for the whole page, not one per role.
        Map<Long, Long> orgRoleCnts = this.orgRoleCnts(query.getTenantId(), roleIds);
        return page.map(role -> this.toDTO(role, orgRoleCnts));
    }

    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.GradingRoleCreate model) {
        // Forced to the grading type whatever the caller sent.
        model.setType(GRADING_TYPE);
        return roleService.create(model);
    }

    public GradingRoleDTO findByRoleId(long roleId) {
        // Looked up by id alone, without a tenant. It throws when the role is missing or is not a
        // grading role.
        Role role = this.findGradingRole(roleId);
        return this.toDTO(role);
    }

    @Transactional(rollbackFor = Exception.class)
    public GradingRoleDTO updateByTenantId(long tenantId, long roleId, RoleModel.Request.Update model) {
        // Checked through the tenant-scoped lookup before anything changes, so a grading role of
        // another tenant or a non-grading role is refused.
        this.checkGradingRole(roleService.findByRoleId(tenantId, roleId));
        // the role stays a grading role
        model.setType(GRADING_TYPE);
        Role role = roleService.updateByTenantId(tenantId, roleId, model);
        return this.toDTO(role);
    }

    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        this.findGradingRole(roleId);
        roleService.enable(roleId);
    }

    /**
     * 禁用分级角色, 由它生成的组织角色一并禁用
     */
    @Transactional(rollbackFor = Exception.class)
    public void disable(long tenantId, long roleId) {
        this.checkGradingRole(roleService.findByRoleId(tenantId, roleId));
        // The role is disabled first, then every org role made from it.
        roleService.updateStatus(tenantId, roleId, 0);
        roleService.disableOrgRolesByGradingRoleId(roleId);
    }

    /**
     * 删除分级角色: like any role it must hold no user; the org roles made from it are deleted
     * with it (each under the org role rules) and its orgs leave its scope.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        Role role = this.checkGradingRole(roleService.findByRoleId(tenantId, roleId));
        // The generic delete runs first. If it refuses, for example because users still hold the
        // role, the org roles and the org scope are never touched and the transaction rolls back.
        roleService.deleteByTenantIdAndId(tenantId, roleId);
        // Org roles are fetched by fromRoleId and each goes through OrgRoleService, so every org
        // that used one as its default org role loses that default too.
        List<Role> orgRoles = roleService.findByTenantIdAndFromRoleId(tenantId, roleId);
        for (Role orgRole : orgRoles) {
            orgRoleService.deleteByTenantIdAndId(tenantId, orgRole.getId());
        }
        // An empty set makes bindOrgs unbind every org of the role's scope and drop their grading
        // role-user relations. The role object loaded before the delete still carries the id
        // needed for that.
        this.bindOrgs(role, Collections.emptySet());
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers) {
        this.checkGradingRole(roleService.findByRoleId(tenantId, roleId));
        // Delegated with the grading type so the role-user relations are stored as grading
        // relations.
        roleService.bindUsers(tenantId, roleId, bindUsers, GRADING_TYPE);
    }

    /**
     * 分级管理角色的组织范围
     */
    public List<GradingRoleOrg> findBindedOrgsByRoleId(long roleId) {
        this.findGradingRole(roleId);
        // Only orgs whose gradingRoleId is this role are returned; orgs below them are not
        // expanded here.
        return orgStructDao.findByGradingRoleId(roleId).stream()
                .map(org -> new GradingRoleOrg(roleId, org.getOrgId(), org.getOrgCode(), org.getOrgName(), org.getParentId(), org.getParentIds()))
                .collect(Collectors.toList());
    }

    /**
     * 更新分级管理角色的组织范围: the role's orgs become exactly the given orgs of its tenant
     * (other ids are dropped); a null id set changes nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveGradingRoleOrgs(long roleId, RoleModel.Request.BindOrgs bindOrgs) {
        Role role = this.findGradingRole(roleId);
        if (bindOrgs == null || bindOrgs.getOrgIds() == null) {
            return;
        }
        // Null ids are dropped. A list that held only nulls becomes empty and so clears the whole
        // scope, unlike a null list.
        Set<Long> orgIds = bindOrgs.getOrgIds().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        this.bindOrgs(role, orgIds);
    }

    public List<Resourceset> findBindedResourcesetsByRoleId(long roleId) {
        this.findGradingRole(roleId);
        return resourcesetService.listByRoleId(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveGradingRoleResourcesets(long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        Role role = this.findGradingRole(roleId);
        roleService.bindResourceSets(role, bindResourceSets);
    }

    private void bindOrgs(Role role, Collection<Long> orgIds) {
        // Keeps only the requested ids that belong to the role's tenant. An empty request skips
        // the query and means "no orgs".
        List<Long> tenantOrgIds = orgIds.isEmpty() ? Collections.emptyList()
                : orgStructDao.findOrgIdsByTenantIdAndOrgIds(role.getTenantId(), orgIds);
        // Worked example: bound {10, 11}, requested {11, 12, 99} with 99 in another tenant, giving
        // tenant ids {11, 12}. Org 10 loses the role and its relations, 12 gains the role, and 11
        // is left as is.
        List<OrgStruct> boundOrgs = orgStructDao.findByGradingRoleId(role.getId());
        List<OrgStruct> savings = new ArrayList<>();
        // orgs leaving the scope lose the role, with its org bound role-user relations (as OrgService does)
        for (OrgStruct org : boundOrgs) {
            if (!tenantOrgIds.contains(org.getOrgId())) {
                org.setGradingRoleId(null);
                savings.add(org);
                // Role-user relations tied to this org are removed right away; the cleared
                // gradingRoleId is saved below together with the new bindings.
                roleUserRelDao.deleteByRoleIdAndOrgIdAndType(role.getId(), org.getOrgId(), GRADING_TYPE);
            }
        }
        Set<Long> boundOrgIds = boundOrgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
        List<Long> bindingOrgIds = tenantOrgIds.stream().filter(orgId -> !boundOrgIds.contains(orgId)).collect(Collectors.toList());
        if (!bindingOrgIds.isEmpty()) {
            // Orgs newly joining the scope are loaded and pointed at the role. An org currently
            // held by another grading role is simply reassigned.
            for (OrgStruct org : orgStructDao.findAllById(bindingOrgIds)) {
                org.setGradingRoleId(role.getId());
                savings.add(org);
            }
        }
        if (!savings.isEmpty()) {
            // Unbound and newly bound orgs are written in one saveAll.
            orgStructDao.saveAll(savings);
        }
    }

    private Role findGradingRole(long roleId) {
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        return this.checkGradingRole(role);
    }

    private Role checkGradingRole(Role role) {
        // The constant comes first in the comparison, so a role with a null type is refused
        // instead of failing with a NullPointerException.
        if (!GRADING_TYPE.equals(role.getType())) {
            throw new IllegalArgumentException("角色(" + role.getId() + ")不是分级管理角色");
        }
        return role;
    }

    private Map<Long, Long> orgRoleCnts(Long tenantId, Set<Long> roleIds) {
        // An empty page needs no count query.
        if (roleIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return roleService.getOrgRoleCntByGradingRoleIds(tenantId, roleIds).stream()
                .collect(Collectors.toMap(OrgRoleCntDTO::getGradingRoleId, OrgRoleCntDTO::getOrgRoleCnt, (a, b) -> a));
    }

    private GradingRoleDTO toDTO(Role role) {
        // Sets the user count on the role entity itself before it is copied into the DTO.
        role.setUserCnt(roleUserRelDao.countByRoleId(role.getId()));
        return this.toDTO(role, this.orgRoleCnts(role.getTenantId(), Collections.singleton(role.getId())));
    }

    private GradingRoleDTO toDTO(Role role, Map<Long, Long> orgRoleCnts) {
        GradingRoleDTO dto = new GradingRoleDTO();
        BeanUtils.copyProperties(role, dto);
        // A missing user count is shown as 0, which is what the page path gets when RoleService
        // supplies none.
        if (dto.getUserCnt() == null) {
            dto.setUserCnt(0L);
        }
        // Roles with no org roles are absent from the map and get 0.
        dto.setOrgRoleCnt(orgRoleCnts.getOrDefault(role.getId(), 0L));
        return dto;
    }
}
