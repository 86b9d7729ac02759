/*
 * Declares routes for preset roles as seen from the current tenant, all under /pre-roles: a detail
 * view, a paged search, and binding, unbinding and paging the users bound to a role. Unlike the
 * other role interfaces, there is no create, update, delete or enable route.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Preset roles visible to the current tenant, and their users.
 */
public interface PreRoleApi {

    /**
     * roleId is a primitive long here, so a non-numeric segment fails conversion with a 400 before
     * the method runs; the users page below takes a boxed Long instead.
     */
    @ResponseBody
    @RequestMapping(name = "当前租户预置角色详情", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}", method = RequestMethod.GET)
    ResponseEntity<Role> detailInfo(@PathVariable("roleId") long roleId);

    /**
     * Uses PreRoleQuery for filtering, bound from the query string along with page, size and sort.
     */
    @ResponseBody
    @RequestMapping(name = "当前租户预置角色分页", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles", method = RequestMethod.GET)
    ResponseEntity<Page<PreRoleDTO>> currentPage(RoleModel.Request.PreRoleQuery query, Pageable pageable);

    @ResponseBody
    @RequestMapping(name = "预置角色绑定用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/users", method = RequestMethod.POST)
    ResponseEntity<String> bindUsers(@PathVariable("roleId") long roleId, @RequestBody RoleModel.Request.BindUsers bindUsers);

    /**
     * Uses DELETE on the same /users path as the POST, carrying the users to remove in a JSON
     * body.
     */
    @ResponseBody
    @RequestMapping(name = "预置角色解绑用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/users", method = RequestMethod.DELETE)
    ResponseEntity<String> unBindUsers(@PathVariable("roleId") long roleId, @RequestBody RoleModel.Request.UnbindUsers bindUsers);

    @ResponseBody
    @RequestMapping(name = "预置角色已绑定的用户分页", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/users", method = RequestMethod.GET)
    ResponseEntity<Page<User>> currentBindedRoles(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);
}
