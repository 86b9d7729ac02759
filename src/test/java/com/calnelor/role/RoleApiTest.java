package com.calnelor.role;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.User;
import com.calnelor.support.ApiTest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * ApiTest with the users the role tests build on. The first user of a tenant holds role 1, the
 * tenant administrator role (User.isAdmin).
 */
abstract class RoleApiTest extends ApiTest {

    @Autowired
    protected RoleService roleService;

    @Autowired
    protected UserService userService;

    /** Another user of the fixture's tenant, with its own account, saved through UserService.save and logged in. */
    protected Fixture member(Fixture fixture) throws Exception {
        String suffix = unique();
        AccountModel.Request.Create account = new AccountModel.Request.Create();
        account.setUsername("u" + suffix);
        account.setPassword(PASSWORD);
        account.setType(AccountType.OTHER);
        UserModel.Request.Create create = new UserModel.Request.Create();
        create.setUserCode("c" + suffix);
        create.setUserName("用户" + suffix);
        create.setStatus(1);
        create.setAccount(account);
        UserModel.Request.SaveUserContext<?, ?, ?, ?> context = userService.save(fixture.tenant.getTenantId(), 0L, List.of(create),
                false, false, false, false, true, false).getUserResultMap().values().iterator().next();
        Fixture member = new Fixture();
        member.tenant = fixture.tenant;
        member.user = (User) context.getUser();
        member.account = context.getAccount();
        member.username = member.account.getUsername();
        member.token = login(member.username, PASSWORD);
        return member;
    }

    /** Sends the request and answers the message of the 403 it is refused with. */
    protected String forbidden(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        request.header("x-access-token", token);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        }
        return mvc.perform(request).andExpect(status().isForbidden()).andReturn().getResolvedException().getMessage();
    }
}
