/*
 * Declares two GET endpoints that page the users of organisations. Neither request object is
 * marked as a body or as a path variable, so Spring binds their fields from query parameters, and
 * page, size and sort go into the Pageable.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.user.OrgUserModel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Users of organisations.
 */
public interface OrgUserApi {

    /**
     * The complex query takes several org filters (per its name: id, code, name) on the /complex
     * sub-path and returns the same user response type as page.
     */
    @ResponseBody
    @RequestMapping(name = "根据组织(ID、Code、名称)多条件分页查询用户列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/org-users/complex", method = RequestMethod.GET)
    ResponseEntity<Page<OrgUserModel.OrgUserResponse>> pageComplex(OrgUserModel.OrgUserComplexRequest request, Pageable pageable);

    /**
     * The simpler query on the base path uses OrgUserRequest, which is a separate type from the
     * complex request.
     */
    @ResponseBody
    @RequestMapping(name = "根据组织ID分页查询用户列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/org-users", method = RequestMethod.GET)
    ResponseEntity<Page<OrgUserModel.OrgUserResponse>> page(OrgUserModel.OrgUserRequest request, Pageable pageable);
}
