package com.calnelor.role;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.support.ApiTest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * ApiTest with the roles the role tests build on. The first user of a tenant holds role 1, the
 * tenant administrator role (User.isAdmin).
 */
abstract class RoleApiTest extends ApiTest {

    static final String GRADING_ROLES = CURRENT + "/grading-roles";
    static final String ORG_ROLES = CURRENT + "/org-roles";

    static Map<String, Object> role(String code) {
        Map<String, Object> role = new HashMap<>();
        role.put("roleCode", code);
        role.put("roleName", "角色" + code);
        role.put("status", 1);
        return role;
    }

    protected long gradingRole(Fixture admin) throws Exception {
        return call(post(GRADING_ROLES), admin.token, role("g" + unique())).path("result").path("id").asLong();
    }

    protected Map<String, Object> orgRoleModel(long gradingRoleId) {
        Map<String, Object> role = role("o" + unique());
        role.put("fromRoleId", gradingRoleId);
        return role;
    }

    protected long orgRole(Fixture admin, long gradingRoleId) throws Exception {
        return call(post(ORG_ROLES), admin.token, orgRoleModel(gradingRoleId)).path("result").path("id").asLong();
    }

    /** Sends the request and answers the message of the 403 it is refused with. */
    protected String forbidden(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        return perform(request, token, body).andExpect(status().isForbidden()).andReturn().getResolvedException().getMessage();
    }
}
