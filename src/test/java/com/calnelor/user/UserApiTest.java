/*
 * Adds two builders on top of ApiTest for the user tests. userInTenant saves a user through
 * UserService.save and unwraps it, and role writes a role row straight through RoleDao.
 */
package com.calnelor.user;

import com.calnelor.api.model.UserModel;
import com.calnelor.dao.RoleDao;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.support.ApiTest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ApiTest with the users and roles the user tests build on.
 */
abstract class UserApiTest extends ApiTest {

    @Autowired
    protected RoleDao roleDao;

    /** A user of the account in the tenant, saved through UserService.save. */
    protected User userInTenant(long tenantId, long accountId) {
        UserModel.Request.Save save = new UserModel.Request.Save();
        save.setAccountId(accountId);
        save.setUserCode("c" + unique());
        save.setUserName("用户" + unique());
        save.setStatus(1);
        // Org id 0 and every flag false. One request yields one entry in the result map, which the
        // next line takes and casts from the wildcard output.
        UserModel.Request.SaveUserOutput<?, ?, ?, ?> output = userService.save(tenantId, 0L, List.of(save), false, false, false, false, false, false);
        return (User) output.getUserResultMap().values().iterator().next().getUser();
    }

    /** An enabled role of the tenant, of type 1. */
    protected Role role(long tenantId) {
        Role role = new Role();
        role.setTenantId(tenantId);
        role.setCode("r" + unique());
        role.setName("角色" + unique());
        role.setType(1);
        role.setStatus(1);
        return roleDao.saveAndFlush(role);
    }
}
