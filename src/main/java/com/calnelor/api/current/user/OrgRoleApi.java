/*
 * Declares the routes for org roles in the current tenant, mirroring the grading-role routes under
 * /org-roles: paged search, create, detail, update, delete, enable, disable, bound users and
 * resource sets. Unlike grading roles there is no org-scope route, and resource sets can only be
 * read here, with no route to change them. The roleId path segment picks the role in every
 * per-role route.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Org roles of the current tenant (derived from grading roles).
 */
public interface OrgRoleApi {

    /**
     * Query fields and paging values bind from the query string, with Pageable reading page, size
     * and sort.
     */
    @ResponseBody
    @RequestMapping(name = "指定分级角色的组织角色分页", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles", method = RequestMethod.GET)
    ResponseEntity<Page<OrgRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable);

    /**
     * Create and update take the org-specific bodies OrgRoleCreate and OrgRoleUpdate; create
     * answers with the Role entity, while detail and update answer with OrgRoleDTO.
     */
    @ResponseBody
    @RequestMapping(name = "新增组织角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles", method = RequestMethod.POST)
    ResponseEntity<Role> currentCreate(@RequestBody RoleModel.Request.OrgRoleCreate model);

    @ResponseBody
    @RequestMapping(name = "组织角色详情", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}", method = RequestMethod.GET)
    ResponseEntity<OrgRoleDTO> currentInfo(@PathVariable("roleId") Long roleId);

    @ResponseBody
    @RequestMapping(name = "组织角色编辑", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}", method = RequestMethod.PUT)
    ResponseEntity<OrgRoleDTO> currentUpdate(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.OrgRoleUpdate model);

    /**
     * Delete shares the /{roleId} path with detail and update and differs only by verb.
     */
    @ResponseBody
    @RequestMapping(name = "组织角色删除", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}", method = RequestMethod.DELETE)
    ResponseEntity<String> currentDelete(@PathVariable("roleId") Long roleId);

    /**
     * Listing, binding and unbinding users share the /users path, and the verb alone selects the
     * action: GET for the page, POST to bind, and DELETE with a JSON body to unbind.
     */
    @ResponseBody
    @RequestMapping(name = "组织角色已绑定的用户分页列表", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/users", method = RequestMethod.GET)
    ResponseEntity<Page<User>> currentBindedUsers(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);

    @ResponseBody
    @RequestMapping(name = "组织角色绑定用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/users", method = RequestMethod.POST)
    ResponseEntity<String> currentBindRoles(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.BindUsers bindUsers);

    @ResponseBody
    @RequestMapping(name = "组织角色解绑用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/users", method = RequestMethod.DELETE)
    ResponseEntity<String> currentUnbindRoles(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.UnbindUsers unbindUsers);

    /**
     * Only a GET exists for resource sets, so this interface cannot change them.
     */
    @ResponseBody
    @RequestMapping(name = "获取组织角色的功能集列表", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/resourcesets", method = RequestMethod.GET)
    ResponseEntity<List<Resourceset>> currentBindedResourcesets(@PathVariable("roleId") Long roleId);

    /**
     * Enable and disable are body-less PATCH calls told apart by the final path segment.
     */
    @ResponseBody
    @RequestMapping(name = "启用组织角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/enable", method = RequestMethod.PATCH)
    ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId);

    @ResponseBody
    @RequestMapping(name = "禁用组织角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/disable", method = RequestMethod.PATCH)
    ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId);
}
