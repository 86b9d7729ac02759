/*
 * Serves grading-role management for the caller's tenant. Each handler reads the current user from
 * UserInfoHolder and checks whether that user is an admin or a grading manager. It then stamps
 * that user's tenant id onto the request and passes the work to GradingRoleService, or to the
 * inherited roleService and userService. Read handlers accept admins and grading managers. Write
 * handlers and the bound-user listing accept only admins and throw AccessDeniedException for
 * anyone else. Several handlers first call roleService.findByRoleId with the caller's tenant id,
 * discard the result, and then make a service call that takes only the role id.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.user.GradingRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.GradingRoleService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.tenant.GradingRoleDTO;
import com.calnelor.domain.tenant.GradingRoleOrg;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.exception.AccessDeniedException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.view.RoleView;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;

@Api(value = "分级角色管理", tags = {"分级角色管理"})
@Controller
@Valid
public class GradingRoleController extends AbstractController implements GradingRoleApi {

	// Persists grading roles; roleService and userService are not declared in this class and are
	// inherited from AbstractController.
	@Autowired
	private GradingRoleService gradingRoleService;

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "当前用户的分级管理角色分页")
	@Override
	public ResponseEntity<Page<GradingRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable) {
		// Tenant scope in every handler comes from this user, never from the request, so any
		// tenant id a client puts in a query is overwritten.
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Admins and grading managers pass, while a user who is neither gets AccessDeniedException
		// before any query runs.
		if (!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}

		// Given the check above, this branch runs exactly for grading managers who are not admins,
		// and an admin who is also a grading manager keeps an unrestricted user filter. Example: a
		// non-admin grading manager with id 7 gets query userId 7.
		if (!authorizedUser.isAdmin() && authorizedUser.isGradingManager()) {
			// 非管理员租户，只能查询名下的分级角色
			query.setUserId(authorizedUser.getId());
		}

		// Supplies createTime descending as the default sort through PageableFactory, and the
		// reassigned pageable is the one the service receives.
		pageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
		// Set after the user filter so the tenant always comes from the caller.
		query.setTenantId(authorizedUser.getTenantId());
		Page<GradingRoleDTO> page = gradingRoleService.page(query, pageable);
		return ResponseEntity.ok(page);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "新增分级管理角色")
	@Override
	public ResponseEntity<Role> currentCreate(@Validated @ApiParam(value = "model", required = true) RoleModel.Request.GradingRoleCreate model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Only admins may create, so grading managers, who can read, are refused here.
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Type and tenant are set after validation, so whatever the client sent for them is
		// replaced by HIERARCHY and the caller's tenant.
		model.setType(RoleTypeEnum.HIERARCHY.getType());
		model.setTenantId(authorizedUser.getTenantId());
		Role result = gradingRoleService.create(model);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "分级管理角色详情")
	@JsonView(RoleView.RoleInfo.class)
	@Override
	public ResponseEntity<GradingRoleDTO> currentInfo(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// The result is discarded. The lookup is keyed by the caller's tenant and runs before
		// gradingRoleService.findByRoleId, which receives no tenant id.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		GradingRoleDTO result = gradingRoleService.findByRoleId(roleId);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "分级管理角色编辑")
	@JsonView(RoleView.RoleInfo.class)
	@Override
	public ResponseEntity<GradingRoleDTO> currentUpdate(Long roleId, @Validated RoleModel.Request.Update model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		long tenantId = authorizedUser.getTenantId();
		// The tenant id goes straight to the service, so no separate roleService lookup is made
		// here.
		GradingRoleDTO result = gradingRoleService.updateByTenantId(tenantId, roleId, model);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "启用分级角色")
	@Override
	public ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Same tenant-keyed lookup as in currentInfo, done before enable, which takes only the
		// role id.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);

		gradingRoleService.enable(roleId);
		return ResponseEntity.ok("启用成功");
	}
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "禁用分级角色")
	@Override
	public ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Disable receives the tenant id itself, and no roleService lookup comes before it.
		gradingRoleService.disable(authorizedUser.getTenantId(), roleId);
		return ResponseEntity.ok("禁用成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "分级管理角色删除")
	@Override
	public ResponseEntity<String> currentDelete(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		long tenantId = authorizedUser.getTenantId();
		gradingRoleService.deleteByTenantIdAndId(tenantId, roleId);
		return ResponseEntity.ok("删除成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "分级管理角色已绑定的用户分页列表")
	@JsonView(UserView.UserInfo.class)
	@Override
	public ResponseEntity<Page<User>> currentBindedUsers(Long roleId, UserModel.Request.Query query, Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Unlike the other read handlers, listing bound users is limited to admins.
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		long tenantId = authorizedUser.getTenantId();
		// Tenant and role id replace the query's own values, narrowing userService's general user
		// page to this tenant and role.
		query.setTenantId(tenantId);
		query.setRoleId(roleId);
		// Same createTime-descending default sort as the grading-role page.
		pageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
		Page<User> result = userService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "分级管理角色绑定用户")
	@Override
	public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		long tenantId = authorizedUser.getTenantId();
		// Binding goes through gradingRoleService, while unbinding below goes through the
		// inherited roleService.
		gradingRoleService.bindUsers(tenantId, roleId, bindUsers);
		return ResponseEntity.ok("绑定成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "分级管理角色解绑用户")
	@Override
	public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		long tenantId = authorizedUser.getTenantId();
		// Unbinding takes the tenant id directly, with no prior lookup.
		roleService.unbindUsers(tenantId, roleId, unbindUsers);
		return ResponseEntity.ok("反绑定成功");
	}

	@ApiOperation("获取分级管理角色的组织范围")
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@Override
	public ResponseEntity<List<GradingRoleOrg>> currentBindedOrgs(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Read access matches currentInfo. The tenant-keyed lookup, whose result is unused,
		// precedes the org query, which takes only the role id.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		return ResponseEntity.ok(gradingRoleService.findBindedOrgsByRoleId(roleId));
	}

	@ApiOperation("更新分级管理角色的组织范围")
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@Override
	public ResponseEntity<String> currentBindOrgs(Long roleId, RoleModel.Request.BindOrgs bindOrgs) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Same lookup ordering as the read handler, but only admins reach the save.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		gradingRoleService.saveGradingRoleOrgs(roleId, bindOrgs);
		return ResponseEntity.ok("操作成功");
	}

	@ApiOperation("获取分级管理角色的功能集列表")
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@Override
	public ResponseEntity<List<Resourceset>> currentBindedResourcesets(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Lookup with the caller's tenant before fetching resource sets by role id alone.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		return ResponseEntity.ok(gradingRoleService.findBindedResourcesetsByRoleId(roleId));
	}

	@ApiOperation("更新分级管理角色的功能集")
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@Override
	public ResponseEntity<String> currentBindResourcesets(Long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (!authorizedUser.isAdmin() ) {
			throw new AccessDeniedException("操作受限，请确保有权限操作！");
		}
		// Lookup with the caller's tenant before saving resource sets by role id alone, admins
		// only.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		gradingRoleService.saveGradingRoleResourcesets(roleId, bindResourceSets);
		return ResponseEntity.ok("操作成功");
	}
}
