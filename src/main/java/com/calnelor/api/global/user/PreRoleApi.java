/*
 * Declares the create, read, update, enable, disable, delete and paging endpoints for preset roles
 * under /pre-roles. Single-role operations share the /pre-roles/{roleId} path and are told apart
 * by HTTP method (GET, PUT, DELETE). Enabling and disabling use PATCH on their own sub-paths.
 * Paging binds its query object from query parameters, as it is not marked as a body.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Preset roles, managed by operation.
 */
public interface PreRoleApi {

    @ResponseBody
    @RequestMapping(name = "预置角色分页", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles", method = RequestMethod.GET)
    ResponseEntity<Page<PreRoleDTO>> page(RoleModel.Request.PreRoleQuery query, Pageable pageable);

    /**
     * Creation takes PreCreate, while update below takes BaseCreate, so the two accept different
     * request types.
     */
    @ResponseBody
    @RequestMapping(name = "新增预置角色", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles", method = RequestMethod.POST)
    ResponseEntity<Role> create(@RequestBody RoleModel.Request.PreCreate model);

    /**
     * The role id comes from the path, not from the body, so a body cannot retarget another role.
     */
    @ResponseBody
    @RequestMapping(name = "修改预置角色", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}", method = RequestMethod.PUT)
    ResponseEntity<Role> update(@RequestBody RoleModel.Request.BaseCreate model, @PathVariable("roleId") long roleId);

    /**
     * Declared to throw Throwable, so any error from the implementation propagates to the caller
     * unwrapped; disable does the same.
     */
    @ResponseBody
    @RequestMapping(name = "启用预置角色", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}/enable", method = RequestMethod.PATCH)
    ResponseEntity<String> enable(@PathVariable("roleId") Long roleId) throws Throwable;

    @ResponseBody
    @RequestMapping(name = "禁用预置角色", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}/disable", method = RequestMethod.PATCH)
    ResponseEntity<String> disable(@PathVariable("roleId") Long roleId) throws Throwable;

    /**
     * The id is a primitive long, so a non-numeric segment fails binding; info below does the
     * same, while enable and disable take a boxed Long.
     */
    @ResponseBody
    @RequestMapping(name = "删除预置角色", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}", method = RequestMethod.DELETE)
    ResponseEntity<String> delete(@PathVariable("roleId") long roleId);

    @ResponseBody
    @RequestMapping(name = "预置角色详情", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}", method = RequestMethod.GET)
    ResponseEntity<Role> info(@PathVariable("roleId") long roleId);
}
