/*
 * Declares the routes for grading roles in the current tenant: paged search, creation, detail,
 * update, enable, disable and delete, plus each role's bound users, organization scope and
 * resource sets. All paths hang off /grading-roles under the /current prefix, and the roleId path
 * segment picks the role. On a role's sub-paths the verb picks the action: GET reads, POST adds
 * users, DELETE removes users and PUT updates the orgs or resource sets.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.GradingRoleDTO;
import com.calnelor.domain.tenant.GradingRoleOrg;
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
 * Grading (delegated management) roles of the current tenant.
 */
public interface GradingRoleApi {

    /**
     * query and pageable are not request bodies: Spring binds the query fields and the page, size
     * and sort values from the query string.
     */
    @ResponseBody
    @RequestMapping(name = "当前用户的分级管理角色分页", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles", method = RequestMethod.GET)
    ResponseEntity<Page<GradingRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable);

    /**
     * Creation answers with the Role entity, while detail and update answer with GradingRoleDTO.
     */
    @ResponseBody
    @RequestMapping(name = "新增分级管理角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles", method = RequestMethod.POST)
    ResponseEntity<Role> currentCreate(@RequestBody RoleModel.Request.GradingRoleCreate model);

    @ResponseBody
    @RequestMapping(name = "分级管理角色详情", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}", method = RequestMethod.GET)
    ResponseEntity<GradingRoleDTO> currentInfo(@PathVariable("roleId") Long roleId);

    /**
     * The body type is the general RoleModel.Request.Update, not a grading-specific model.
     */
    @ResponseBody
    @RequestMapping(name = "分级管理角色编辑", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}", method = RequestMethod.PUT)
    ResponseEntity<GradingRoleDTO> currentUpdate(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.Update model);

    /**
     * Enable and disable are PATCH calls with no body; the state change is encoded in the last
     * path segment.
     */
    @ResponseBody
    @RequestMapping(name = "启用分级角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/enable", method = RequestMethod.PATCH)
    ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId);

    @ResponseBody
    @RequestMapping(name = "禁用分级角色", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/disable", method = RequestMethod.PATCH)
    ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId);

    /**
     * Delete uses the same path as detail and update and is distinguished only by the DELETE verb.
     */
    @ResponseBody
    @RequestMapping(name = "分级管理角色删除", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}", method = RequestMethod.DELETE)
    ResponseEntity<String> currentDelete(@PathVariable("roleId") Long roleId);

    /**
     * Users are paged and can be filtered by UserModel query fields taken from request parameters.
     */
    @ResponseBody
    @RequestMapping(name = "分级管理角色已绑定的用户分页列表", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/users", method = RequestMethod.GET)
    ResponseEntity<Page<User>> currentBindedUsers(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);

    /**
     * Binding and unbinding share the /users path with listing: POST adds and DELETE removes the
     * users named in the body, so the DELETE request must carry a JSON body.
     */
    @ResponseBody
    @RequestMapping(name = "分级管理角色绑定用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/users", method = RequestMethod.POST)
    ResponseEntity<String> currentBindRoles(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.BindUsers bindUsers);

    @ResponseBody
    @RequestMapping(name = "分级管理角色解绑用户", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/users", method = RequestMethod.DELETE)
    ResponseEntity<String> currentUnbindRoles(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.UnbindUsers unbindUsers);

    /**
     * The org scope is read as a plain list, and it is written with PUT on the same path from a
     * BindOrgs body.
     */
    @ResponseBody
    @RequestMapping(name = "获取分级管理角色的组织范围", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/orgs", method = RequestMethod.GET)
    ResponseEntity<List<GradingRoleOrg>> currentBindedOrgs(@PathVariable("roleId") Long roleId);

    @ResponseBody
    @RequestMapping(name = "更新分级管理角色的组织范围", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/orgs", method = RequestMethod.PUT)
    ResponseEntity<String> currentBindOrgs(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.BindOrgs bindOrgs);

    /**
     * Resource sets follow the same pattern: GET returns the list, and the PUT below updates it
     * from a BindResourceSets body.
     */
    @ResponseBody
    @RequestMapping(name = "获取分级管理角色的功能集列表", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/resourcesets", method = RequestMethod.GET)
    ResponseEntity<List<Resourceset>> currentBindedResourcesets(@PathVariable("roleId") Long roleId);

    @ResponseBody
    @RequestMapping(name = "更新分级管理角色的功能集", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/grading-roles/{roleId}/resourcesets", method = RequestMethod.PUT)
    ResponseEntity<String> currentBindResourcesets(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.BindResourceSets bindResourceSets);
}
