/*
 * Calls the account endpoints under GLOBAL through call and refusal with a fixture's token, then
 * checks the JSON answers and, where rows change, the stored users and role links. Cross-tenant
 * cases give the first fixture's account a second user in another fixture's tenant, so one account
 * spans two tenants. Registration is steered beforehand by a Redis value, the tenant id and role
 * id joined by '#', written under a key built from the open id.
 */
package com.calnelor.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

class AccountUserTest extends UserApiTest {

    @Autowired
    UserDao userDao;
    @Autowired
    RoleUserRelDao roleUserRelDao;
    @Autowired
    RedisTemplate<Object, Object> redisTemplate;

    @Test
    void loginAnswersTheUserWithAllTenantsOfTheAccount() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        // Gives the first account a user in the second tenant, so both tenant ids must come back.
        // The second fixture's own account adds nothing to this list.
        userInTenant(other.tenant.getTenantId(), fixture.account.getAccountId());

        JsonNode body = call(post(GLOBAL + "/accounts/login"), fixture.token, Map.of("username", fixture.username, "password", PASSWORD));
        JsonNode user = body.path("result");
        assertThat(user.path("id").asLong()).isEqualTo(fixture.user.getId());
        assertThat(user.path("username").asText()).isEqualTo(fixture.username);
        assertThat(user.path("tenantIds")).extracting(JsonNode::asLong)
                .containsExactlyInAnyOrder(fixture.tenant.getTenantId(), other.tenant.getTenantId());
    }

    @Test
    void loginRefusesWrongPasswordAndDisabledUsers() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(post(GLOBAL + "/accounts/login"), fixture.token, Map.of("username", fixture.username, "password", "wrong")))
                .isEqualTo("用户名密码错误");

        // Status 0 is written straight through the DAO and flushed so the login reads it. The
        // password is right this time, so the refusal comes from the status alone and names the
        // account id.
        User user = userDao.findById(fixture.user.getId()).orElseThrow();
        user.setStatus(0);
        userDao.saveAndFlush(user);
        assertThat(refusal(post(GLOBAL + "/accounts/login"), fixture.token, Map.of("username", fixture.username, "password", PASSWORD)))
                .isEqualTo("未找到有效状态的用户实体(accountId:" + fixture.account.getAccountId() + ")");
    }

    @Test
    void registerSavesTheUserInTheBoundTenantWithTheRole() throws Exception {
        Fixture fixture = tenantWithUser();
        Role role = role(fixture.tenant.getTenantId());
        String openId = "o" + unique();
        // Tenant 7 and role 12, for example, give the value 7#12. The registration below must then
        // land the user in that tenant with that role.
        redisTemplate.opsForValue().set("BIND_WX_MP_" + openId, fixture.tenant.getTenantId() + "#" + role.getId());
        String email = "r" + unique() + "@example.com";

        JsonNode body = call(post(GLOBAL + "/accounts/register"), fixture.token, Map.of("email", email, "password", PASSWORD, "openId", openId));
        assertThat(body.path("result").asText()).isEqualTo("注册成功");
        // The account is found by the registered email, and its first user is taken.
        User user = userDao.findByAccountId(accountDao.findByEmail(email).getAccountId()).get(0);
        assertThat(user.getTenantId()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(roleUserRelDao.findByUserId(user.getId())).extracting("roleId").containsExactly(role.getId());

        // No value is stored for this open id, so the body carries code -1 and a failure message
        // instead of a result.
        JsonNode unbound = call(post(GLOBAL + "/accounts/register"), fixture.token,
                Map.of("email", "x" + email, "password", PASSWORD, "openId", "none" + openId));
        assertThat(unbound.path("code").asText()).isEqualTo("-1");
        assertThat(unbound.path("message").asText()).isEqualTo("注册失败");
    }

    @Test
    void changeTenantAnswersTheAccountsUserInThatTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        long accountId = fixture.account.getAccountId();
        User second = userInTenant(other.tenant.getTenantId(), accountId);

        // A PUT with no body. The answer is the account's user in the target tenant, which carries
        // the same username.
        JsonNode body = call(put(GLOBAL + "/accounts/" + accountId + "/tenants/" + other.tenant.getTenantId()), fixture.token, null);
        assertThat(body.path("result").path("id").asLong()).isEqualTo(second.getId());
        assertThat(body.path("result").path("username").asText()).isEqualTo(fixture.username);

        // The second account has no user in the first tenant, because only the first account was
        // added to the second tenant, so the switch is refused with both ids named.
        assertThat(refusal(put(GLOBAL + "/accounts/" + other.account.getAccountId() + "/tenants/" + fixture.tenant.getTenantId()), fixture.token, null))
                .isEqualTo("不存在该用户(tenantId:" + fixture.tenant.getTenantId() + ",accountId:" + other.account.getAccountId() + ")");
    }
}
