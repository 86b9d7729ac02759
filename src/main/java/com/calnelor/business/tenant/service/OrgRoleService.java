/*
 * Handles org roles on top of RoleService. Each entry point checks the org type before delegating.
 * Creation checks that the source grading role and the optional org belong to the tenant. Reads
 * turn the role into a DTO carrying the user count, the source grading role's name and the org's
 * name: the page resolves those names once per page, while single reads look them up per role.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.dto.org.OrgParentDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;

import io.geewit.core.utils.reflection.BeanUtils;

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
 * 组织角色 (type 2) 服务类. An org role is made from a grading role of the tenant (fromRoleId),
 * for an org of the tenant (orgId).
 */
@Service
public class OrgRoleService {

    /**
     * Type value each role handled here must carry; it is written into create and update models.
     */
    private static final Integer ORG_TYPE = RoleTypeEnum.ORG.getType();

    private final RoleService roleService;
    private final ResourcesetService resourcesetService;
    private final RoleDao roleDao;
    private final RoleUserRelDao roleUserRelDao;
    private final OrgStructDao orgStructDao;

    public OrgRoleService(RoleService roleService,
                          ResourcesetService resourcesetService,
                          RoleDao roleDao,
                          RoleUserRelDao roleUserRelDao,
                          OrgStructDao orgStructDao) {
        this.roleService = roleService;
        this.resourcesetService = resourcesetService;
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.orgStructDao = orgStructDao;
    }

    /**
     * 指定分级角色的组织角色分页, 带绑定用户数
     */
    public Page<OrgRoleDTO> page(RoleModel.Request.Query query, Pageable pageable) {
        // The type is forced on the caller's query object, so other role types never appear.
        query.setType(ORG_TYPE);
        Page<Role> page = roleService.page(query, pageable);
        // The source role's name is looked up once from the query filter and the same name is
        // given to every row. It is null when the query has no fromRoleId.
        String fromRoleName = query.getFromRoleId() == null ? null
                : roleDao.findById(query.getFromRoleId()).map(Role::getName).orElse(null);
        Set<Long> orgIds = page.stream().map(Role::getOrgId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Org names for the whole page come from one lookup. Orgs with no name are left out, so
        // their rows get a null org name.
        Map<Long, String> orgNames = orgIds.isEmpty() ? Collections.emptyMap()
                : orgStructDao.findOrgParentByOrgIds(orgIds).stream()
                .filter(org -> org.getOrgName() != null)
                .collect(Collectors.toMap(OrgParentDTO::getOrgId, OrgParentDTO::getOrgName, (a, b) -> a));
        return page.map(role -> this.toDTO(role, fromRoleName, orgNames.get(role.getOrgId())));
    }

    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.OrgRoleCreate model) {
        if (model.getFromRoleId() == null) {
            throw new IllegalArgumentException("参数错误， 必须指定来源分级角色id");
        }
        // Counting by tenant, id and grading type refuses a source role that is missing, belongs
        // to another tenant, or is not a grading role.
        if (roleDao.countRoleByTenantIdAndIdAndType(model.getTenantId(), model.getFromRoleId(), RoleTypeEnum.HIERARCHY.getType()) == 0) {
            throw new IllegalArgumentException("来源分级角色(id:" + model.getFromRoleId() + ")不存在");
        }
        // The org is optional; when given, it must belong to the same tenant.
        if (model.getOrgId() != null && !orgStructDao.existsByTenantIdAndOrgId(model.getTenantId(), model.getOrgId())) {
            throw new IllegalArgumentException("组织(id:" + model.getOrgId() + ")不存在");
        }
        // Set only after all the checks have passed, overriding whatever type the caller sent.
        model.setType(ORG_TYPE);
        return roleService.create(model);
    }

    public OrgRoleDTO findByRoleId(long roleId) {
        return this.toDTO(this.findOrgRole(roleId));
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgRoleDTO updateByTenantId(long tenantId, long roleId, RoleModel.Request.OrgRoleUpdate model) {
        // Checked through the tenant-scoped lookup before the update, so an org role of another
        // tenant is refused.
        this.checkOrgRole(roleService.findByRoleId(tenantId, roleId));
        // the role stays an org role
        model.setType(ORG_TYPE);
        Role role = roleService.updateByTenantId(tenantId, roleId, model);
        return this.toDTO(role);
    }

    /**
     * 删除组织角色 (refused while users hold it); orgs that had it as default org role lose it
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        this.checkOrgRole(roleService.findByRoleId(tenantId, roleId));
        // The generic delete runs first. If it refuses because users hold the role, the
        // default-role cleanup is skipped and the transaction rolls back.
        roleService.deleteByTenantIdAndId(tenantId, roleId);
        // Orgs whose default org role was this one have it cleared.
        orgStructDao.clearDefaultOrgRoleId(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        // Looked up by id alone, without a tenant, and refused unless the role is an org role.
        this.findOrgRole(roleId);
        roleService.enable(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void disable(long roleId) {
        this.findOrgRole(roleId);
        roleService.disable(roleId);
    }

    public List<Resourceset> findBindedResourcesetsByRoleId(long roleId) {
        this.findOrgRole(roleId);
        return resourcesetService.listByRoleId(roleId);
    }

    private Role findOrgRole(long roleId) {
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        return this.checkOrgRole(role);
    }

    private Role checkOrgRole(Role role) {
        if (!ORG_TYPE.equals(role.getType())) {
            throw new IllegalArgumentException("角色(" + role.getId() + ")不是组织角色");
        }
        return role;
    }

    private OrgRoleDTO toDTO(Role role) {
        // The user count is written onto the role entity before the copy.
        role.setUserCnt(roleUserRelDao.countByRoleId(role.getId()));
        // Single reads cost up to three extra queries: the user count, the source role and the org
        // name.
        String fromRoleName = role.getFromRoleId() == null ? null
                : roleDao.findById(role.getFromRoleId()).map(Role::getName).orElse(null);
        String orgName = role.getOrgId() == null ? null : orgStructDao.findNameByOrgId(role.getOrgId());
        return this.toDTO(role, fromRoleName, orgName);
    }

    private OrgRoleDTO toDTO(Role role, String fromRoleName, String orgName) {
        OrgRoleDTO dto = new OrgRoleDTO();
        BeanUtils.copyProperties(role, dto);
        // A missing user count is shown as 0.
        if (dto.getUserCnt() == null) {
            dto.setUserCnt(0L);
        }
        dto.setFromRoleName(fromRoleName);
        dto.setOrgName(orgName);
        return dto;
    }
}
