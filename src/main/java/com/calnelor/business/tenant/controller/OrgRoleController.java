/*
 * Serves organization-role management for the caller's tenant, passing the work to OrgRoleService
 * and to the inherited roleService and userService. Each handler takes the tenant id from the
 * current user in UserInfoHolder rather than from the request. No handler here checks admin or
 * grading-manager status in its body, and the @AuthorizedDefinition resource codes are the only
 * access markers shown. Handlers whose OrgRoleService call takes only a role id first call
 * roleService.findByRoleId with the caller's tenant and discard the result.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.user.OrgRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.OrgRoleService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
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

@Api(value = "组织角色管理", tags = {"组织角色管理"})
@Controller
@Valid
public class OrgRoleController extends AbstractController implements OrgRoleApi {

	@Autowired
	private OrgRoleService orgRoleService;

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "指定分级角色的组织角色分页")
	@Override
	public ResponseEntity<Page<OrgRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable) {
		// Paging requires a source grading role id, and a missing fromRoleId fails with
		// IllegalArgumentException before the current user is read. As a result, this handler only
		// lists org roles under one given grading role.
		if (null == query.getFromRoleId()) {
			throw new IllegalArgumentException("参数错误， 必须指定来源分级角色id");
		}
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// Overwrites any client tenant id. Unlike the grading page, no default createTime sort is
		// applied, so the incoming pageable reaches the service unchanged.
		query.setTenantId(tenantId);
		Page<OrgRoleDTO> page = orgRoleService.page(query, pageable);
		return ResponseEntity.ok(page);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "新增组织角色")
	@Override
	public ResponseEntity<Role> currentCreate(@Validated @ApiParam(value = "model", required = true) RoleModel.Request.OrgRoleCreate model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		model.setTenantId(tenantId);
		// Role type is forced to ORG, the counterpart of HIERARCHY in the grading controller,
		// replacing any type the client sent.
		model.setType(RoleTypeEnum.ORG.getType());
		Role role = orgRoleService.create(model);
		return ResponseEntity.ok(role);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "组织角色详情")
	@Override
	public ResponseEntity<OrgRoleDTO> currentInfo(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// The result is discarded. The tenant-keyed lookup runs ahead of
		// orgRoleService.findByRoleId, which takes only the role id.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		return ResponseEntity.ok(orgRoleService.findByRoleId(roleId));
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "组织角色编辑")
	@Override
	public ResponseEntity<OrgRoleDTO> currentUpdate(Long roleId, @Validated RoleModel.Request.OrgRoleUpdate model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// The tenant id goes straight to the service, so no separate lookup is made.
		OrgRoleDTO result = orgRoleService.updateByTenantId(tenantId, roleId, model);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "组织角色删除")
	@Override
	public ResponseEntity<String> currentDelete(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// Delete is likewise scoped by passing the caller's tenant id with the role id.
		orgRoleService.deleteByTenantIdAndId(tenantId, roleId);
		return ResponseEntity.ok("删除成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@ApiOperation(value = "组织角色已绑定的用户分页列表")
	@JsonView(UserView.UserInfo.class)
	@Override
	public ResponseEntity<Page<User>> currentBindedUsers(Long roleId, UserModel.Request.Query query, Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		query.setTenantId(tenantId);
		// Both ids replace the query's own, restricting the shared user page to this tenant and
		// role. Sorting defaults to createTime descending, as in the grading listing.
		query.setRoleId(roleId);
		pageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
		Page<User> result = userService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "组织角色绑定用户")
	@Override
	public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// The ORG type is passed along with the ids to the shared roleService.bindUsers, whereas
		// grading roles bind through gradingRoleService.
		roleService.bindUsers(tenantId, roleId, bindUsers, RoleTypeEnum.ORG.getType());
		return ResponseEntity.ok("绑定成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@ApiOperation(value = "组织角色解绑用户")
	@Override
	public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// Unbinding takes no role type and is the same call the grading controller uses.
		roleService.unbindUsers(tenantId, roleId, unbindUsers);
		return ResponseEntity.ok("反绑定成功");
	}

	@ApiOperation("获取组织角色的功能集列表")
	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
	@Override
	public ResponseEntity<List<Resourceset>> currentBindedResourcesets(Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Tenant-keyed lookup before fetching resource sets by role id alone.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		return ResponseEntity.ok(orgRoleService.findBindedResourcesetsByRoleId(roleId));
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@Override
	public ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// The lookup with the caller's tenant precedes both enable and disable, since both
		// OrgRoleService calls take only the role id.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		orgRoleService.enable(roleId);

		return ResponseEntity.ok("操作成功");
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
	@Override
	public ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Same lookup ordering as currentEnable, and both return the same success message.
		roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
		orgRoleService.disable(roleId);

		return ResponseEntity.ok("操作成功");
	}
}
