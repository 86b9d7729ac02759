package com.calnelor.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.entity.Account;
import com.calnelor.security.strategy.filter.impl.GenerateTokenStrategyFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.GenerateTokenStrategy;
import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;

class LoginTest extends ApiTest {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Test
    void passwordLoginTokenOpensCurrentEndpoints() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(fixture.token).isNotBlank();

        JsonNode body = call(get(CURRENT + "/accounts/usernames/" + fixture.username), fixture.token, null);
        assertThat(body.path("result").path("username").asText()).isEqualTo(fixture.username);
        assertThat(stored(fixture).getLastLoginTime()).isNotNull();

        mvc.perform(get(CURRENT + "/accounts/usernames/" + fixture.username)).andExpect(status().isUnauthorized());
        assertThat(call(post(GLOBAL + "/login/password").header("X-Forwarded-For", "10.1.2.3, 10.0.0.1"), null,
                Map.of("username", fixture.username, "password", PASSWORD)).path("result").asText()).isNotBlank();
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(post(GLOBAL + "/login/password"), null,
                Map.of("username", fixture.username, "password", "wrong"))).isEqualTo("用户名或密码错误");
        assertThat(refusal(post(GLOBAL + "/login/password"), null,
                Map.of("username", fixture.username, "password", ""))).isEqualTo("用户名和密码不能为空");
        assertThat(refusal(post(GLOBAL + "/login/password"), null,
                Map.of("username", "none" + unique(), "password", PASSWORD))).isEqualTo("用户名或密码错误");

        Account account = stored(fixture);
        account.setStatus(0);
        accountDao.saveAndFlush(account);
        assertThat(refusal(post(GLOBAL + "/login/password"), null,
                Map.of("username", fixture.username, "password", PASSWORD))).isEqualTo("账户已被锁定或禁用");
    }

    @Test
    void failedLoginsAreCountedAndHoldTheAccountBack() throws Exception {
        Fixture fixture = tenantWithUser();
        AccountLoginFailStrategy strategy = new AccountLoginFailStrategy();
        strategy.setThreshold(2);
        strategy.setTimeout(7);
        policy(fixture.tenant.getTenantId(), strategy);
        String failsKey = AccountLoginFailStrategy.ACCOUNT_LOGIN_FAILS_PREFIX + fixture.username;
        Map<String, String> wrong = Map.of("username", fixture.username, "password", "wrong");

        assertThat(refusal(post(GLOBAL + "/login/password"), null, wrong)).isEqualTo("用户名或密码错误");
        assertThat(redisTemplate.opsForValue().get(failsKey)).isEqualTo(1);
        assertThat(login(fixture.username, PASSWORD)).isNotBlank();
        assertThat(redisTemplate.hasKey(failsKey)).isFalse();

        assertThat(refusal(post(GLOBAL + "/login/password"), null, wrong)).isEqualTo("用户名或密码错误");
        assertThat(refusal(post(GLOBAL + "/login/password"), null, wrong)).startsWith("用户名/密码错误，账户已锁定");
        assertThat(redisTemplate.opsForValue().get(failsKey)).isEqualTo(2);
        assertThat(redisTemplate.getExpire(failsKey, TimeUnit.SECONDS)).isBetween(6 * 60L, 7 * 60L);
        assertThat(refusal(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", PASSWORD)))
                .startsWith("用户名/密码错误，账户已锁定");
    }

    @Test
    void smsCodeLoginOpensCurrentEndpoints() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = withPhone(fixture);
        String msgId = call(post(GLOBAL + "/accounts/valid-code").param("username", phone), null, null).path("result").asText();
        String code = sentCode(phone);

        assertThat(refusal(post(GLOBAL + "/login/sms"), null, Map.of("phone", phone, "code", code + "0", "msgId", msgId)))
                .isEqualTo("验证码错误");
        Map<String, String> sms = Map.of("phone", phone, "code", code, "msgId", msgId);
        String token = call(post(GLOBAL + "/login/sms"), null, sms).path("result").asText();
        JsonNode body = call(get(CURRENT + "/accounts/usernames/" + fixture.username), token, null);
        assertThat(body.path("result").path("telPhone").asText()).isEqualTo(phone);
        assertThat(refusal(post(GLOBAL + "/login/sms"), null, sms)).isEqualTo("验证码错误");
    }

    @Test
    void singleSessionKeepsOnlyTheLatestToken() throws Exception {
        Fixture fixture = tenantWithUser();
        String second = login(fixture.username, PASSWORD);
        call(get(CURRENT + "/accounts/usernames/" + fixture.username), fixture.token, null);
        call(get(CURRENT + "/accounts/usernames/" + fixture.username), second, null);

        GenerateTokenStrategy strategy = new GenerateTokenStrategy();
        strategy.setSingleSession(true);
        policy(fixture.tenant.getTenantId(), strategy);
        String latest = login(fixture.username, PASSWORD);

        for (String earlier : new String[]{fixture.token, second}) {
            perform(get(CURRENT + "/accounts/usernames/" + fixture.username), earlier, null).andExpect(status().isUnauthorized());
        }
        call(get(CURRENT + "/accounts/usernames/" + fixture.username), latest, null);
    }

    @Test
    void loginWritesTokenAsCookie() throws Exception {
        Fixture fixture = tenantWithUser();
        String body = json.writeValueAsString(Map.of("username", fixture.username, "password", PASSWORD));
        Cookie cookie = mvc.perform(post(GLOBAL + "/login/password").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getCookie(GenerateTokenStrategyFilter.TOKEN_NAME);
        assertThat(cookie).isNotNull();
        assertThat(cookie.isHttpOnly()).isTrue();
        assertThat(cookie.getPath()).isEqualTo("/");
        assertThat(cookie.getDomain()).isNull();
        String content = mvc.perform(get(CURRENT + "/accounts/usernames/" + fixture.username).cookie(cookie))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(json.readTree(content).path("result").path("username").asText()).isEqualTo(fixture.username);

        Cookie proxied = mvc.perform(post(GLOBAL + "/login/password").header("token-cookie-host", "tenant.example.com:8443")
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getCookie(GenerateTokenStrategyFilter.TOKEN_NAME);
        assertThat(proxied.getDomain()).isEqualTo("tenant.example.com");
    }

    @Test
    void twoFactorLoginsNeedBothFactors() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = withPhone(fixture);
        call(patch(GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/double-auth").param("status", "true"), fixture.token, null);

        JsonNode first = call(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", PASSWORD));
        assertThat(first.path("code").asText()).isEqualTo("2");
        String ticket = first.path("result").asText();
        Map<String, String> second = Map.of("ticket", ticket, "code", sentCode(phone));
        String token = call(post(GLOBAL + "/login/two-factor/sms"), null, second).path("result").asText();
        call(get(CURRENT + "/accounts/usernames/" + fixture.username), token, null);
        assertThat(refusal(post(GLOBAL + "/login/two-factor/sms"), null, second)).isEqualTo("两步认证已失效，请重新登录");

        String msgId = call(post(GLOBAL + "/accounts/valid-code").param("username", phone), null, null).path("result").asText();
        JsonNode sms = call(post(GLOBAL + "/login/sms"), null, Map.of("phone", phone, "code", sentCode(phone), "msgId", msgId));
        assertThat(sms.path("code").asText()).isEqualTo("2");
        ticket = sms.path("result").asText();
        assertThat(refusal(post(GLOBAL + "/login/two-factor/sms"), null, Map.of("ticket", ticket, "code", "000000")))
                .isEqualTo("两步认证已失效，请重新登录");
        assertThat(refusal(post(GLOBAL + "/login/two-factor/password"), null, Map.of("ticket", ticket, "password", "wrong")))
                .isEqualTo("用户名或密码错误");
        token = call(post(GLOBAL + "/login/two-factor/password"), null, Map.of("ticket", ticket, "password", PASSWORD)).path("result").asText();
        call(get(CURRENT + "/accounts/usernames/" + fixture.username), token, null);
    }
}
