/*
 * Handles preset roles through two API interfaces. One group works inside the caller's tenant:
 * detail, listing, binding and unbinding users, and listing the users bound to a role. These read
 * the tenant ID from UserInfoHolder.currentUser(), most gate access with
 * preRoleService.isVisiable, and the checks before a bind, unbind or user listing accept only an
 * existing role whose type compares equal to RoleTypeEnum.PRE. The other group is guarded by
 * @AuthorizedDefinition resources and lists, creates, updates, enables, disables, deletes and
 * reads preset roles. Rejections are raised as IllegalArgumentException.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.PreRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.constants.ResponseCode;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

/**
 * 预置角色相关接口
 */
@Api(value = "预置角色相关接口", description = "预置角色相关接口")
@Validated
@Controller
public class PreRoleController extends AbstractController implements PreRoleApi, com.calnelor.api.current.user.PreRoleApi {

    private final PreRoleService preRoleService;
    private final RoleService roleService;
    private static final Logger logger = LoggerFactory.getLogger(PreRoleController.class);

    public PreRoleController(PreRoleService preRoleService, RoleService roleService) {
        this.preRoleService = preRoleService;
        this.roleService = roleService;
    }

    @Override
    public ResponseEntity<Role> detailInfo(long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // Any result of zero or below is treated as the role not being visible to the tenant.
        int res = preRoleService.isVisiable(tenantId, roleId);
        if (res <= 0) {
            throw new IllegalArgumentException("当前用户无法访问此角色信息");
        }
        return ResponseEntity.ok(roleService.findById(roleId));
    }

    @Override
    public ResponseEntity<Page<PreRoleDTO>> currentPage(RoleModel.Request.PreRoleQuery query, Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // Null and empty strings become null filters, but StringUtils.isEmpty keeps
        // whitespace-only values. A null query sends null for the ID, code and name.
        String code = Objects.isNull(query) ? null : (StringUtils.isEmpty(query.getRoleCode()) ? null: query.getRoleCode());
        String name = Objects.isNull(query) ? null : (StringUtils.isEmpty(query.getRoleName()) ? null: query.getRoleName());
        Page<PreRoleDTO> roles = preRoleService.queryPreRoleListByTenantId(tenantId, Objects.isNull(query) ? null : query.getId(),
                code, name, pageable);
        return ResponseEntity.ok(roles);
    }

    @Override
    public ResponseEntity<String> bindUsers(long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // A null body or an empty user list is rejected before any service call.
        if (bindUsers == null || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            throw new IllegalArgumentException("用户信息错误！");
        }
        // Exactly 500 IDs are allowed; 501 or more are rejected.
        if (bindUsers.getUserIds().size()>500) {
            throw new IllegalArgumentException("用户数量超过 500限制！");
        }
        // Only the IDs that checkUser returns are bound later.
        List<Long> userIds = preRoleService.checkUser(bindUsers.getUserIds(), tenantId);
        // Collects the submitted IDs missing from that list. For example, submitting [1,2,3] when
        // checkUser returns [1,3] gives [2]; a repeated wrong ID is listed once per occurrence.
        List<Long> wrongUserIds = bindUsers.getUserIds().stream().filter(item -> userIds.stream()
                .noneMatch(userId -> userId.equals(item)))
                .collect(Collectors.toList());

        // The visibility check runs after the user check, so an unknown role is only rejected once
        // the users have been looked up.
        int roleRes = preRoleService.isVisiable(tenantId, roleId);
        if (roleRes <= 0) {
            throw new IllegalArgumentException("当前用户无法访问此角色信息");
        }
        Role role = roleService.findById(roleId);
        ObjectCheckAndExcuteUtils.docheckAndExcute(role, x -> Objects.nonNull(x)
                        && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0
                , x -> x
                , new IllegalArgumentException("只支持预置角色的绑定"));

        // The valid IDs are bound even when some submitted IDs were wrong; the overwrite flag from
        // the request is passed through.
        roleService.bindUsers(roleId, userIds, bindUsers.isOverwrite());
        if (wrongUserIds.isEmpty()) {
            return ResponseEntity.ok("绑定成功");
        } else {
            // This FAIL response comes after the binding above has already been applied for the
            // valid IDs.
            return ResponseEntity.fail(ResponseCode.FAIL, "包含错误的userId:" + wrongUserIds.toString());
        }
    }

    @Override
    public ResponseEntity<String> unBindUsers(long roleId, RoleModel.Request.UnbindUsers bindUsers) {
        Role role = roleService.findById(roleId);
        Long tenant_id = UserInfoHolder.currentUser().getTenantId();
        ObjectCheckAndExcuteUtils.docheckAndExcute(role, x -> Objects.nonNull(x)
                        && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0
                , x -> x
                , new IllegalArgumentException("只支持预置角色的解绑"));
        // The tenant ID from the current user is passed along with the request, so the service
        // works in the caller's tenant.
        roleService.unbindUsers(tenant_id, roleId, bindUsers);
        return ResponseEntity.ok("解绑成功");
    }

    @Override
    public ResponseEntity<Page<User>> currentBindedRoles(Long roleId, UserModel.Request.Query query, Pageable pageable) {
        Role role = roleService.findById(roleId);
        // 是否存在
        ObjectCheckAndExcuteUtils.docheckAndExcute(role, x -> Objects.nonNull(x)
                        && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0
                , x -> x
                , new IllegalArgumentException("只支持预置角色的解绑"));

        Long tenantId = UserInfoHolder.currentUser().getTenantId();
        int res = preRoleService.isVisiable(tenantId, roleId);
        if (res <= 0) {
            throw new IllegalArgumentException("当前用户无法访问此角色信息");
        }
        // The tenant and role filters are set on the server side, replacing any values the client
        // sent, so query must not be null.
        query.setTenantId(tenantId);
        query.setRoleId(roleId);

        // Supplies createTime descending as the default sort for the user page.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<User> result = userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    @Override
    public ResponseEntity<Page<PreRoleDTO>> page(RoleModel.Request.PreRoleQuery query, Pageable pageable) {
        // The admin listing passes the query through unchanged, with no tenant taken from the
        // current user.
        Page<PreRoleDTO> page = preRoleService.queryPreRoleListByAdmin(query, pageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    @Override
    public ResponseEntity<Role> create(RoleModel.Request.PreCreate model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The current user's ID is handed to the service together with the create model.
        Role role = preRoleService.bindServicePackageRole(model, authorizedUser.getId() );
        return ResponseEntity.ok(role);
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    @Override
    public ResponseEntity<Role> update(RoleModel.Request.BaseCreate model, long roleId) {
        Role existRole = roleService.findById(roleId);
        ObjectCheckAndExcuteUtils.docheckAndExcute(existRole, x -> Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0, x -> x, new IllegalArgumentException("修改的角色类型非法"));
        // The type is forced to PRE whatever the client sent, matching the check on the existing
        // role.
        model.setType(RoleTypeEnum.PRE.getType());
        // 只能更新名称、描述
        model.setRoleCode(null);
        // roleService.update takes a Create model, so the base model's properties are copied into
        // one.
        RoleModel.Request.Create create = new RoleModel.Request.Create();
        BeanUtils.copyProperties(model, create);
        Role role = roleService.update(roleId, create);
        return ResponseEntity.ok(role);
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    @Override
    public ResponseEntity<String> enable(Long roleId) throws Throwable {
        // Status 1 enables the role; the predicate and exception are passed to the service, which
        // is given the type test to apply to the role.
        preRoleService.updatePreRoleStatus(roleId, 1, x-> x.getType().compareTo(RoleTypeEnum.PRE.getType())==0, new IllegalArgumentException("只能启用预置角色"));
        return ResponseEntity.ok("启用成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    @Override
    public ResponseEntity<String> disable(Long roleId) throws Throwable {
        // Status 0 disables the role through the same type test as enable.
        preRoleService.updatePreRoleStatus(roleId, 0, x-> x.getType().compareTo(RoleTypeEnum.PRE.getType())==0, new IllegalArgumentException("只能禁用预置角色"));

        return ResponseEntity.ok("禁用成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    @Override
    public ResponseEntity<String> delete(long roleId) {
        // The controller makes no type or tenant check here; deletion is left entirely to the
        // service.
        preRoleService.delete(roleId);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    @Override
    public ResponseEntity<Role> info(long roleId) {
        // Returns whatever findById yields for the ID, with no type check in this method.
        Role role = roleService.findById(roleId);
        return ResponseEntity.ok(role);
    }

}
