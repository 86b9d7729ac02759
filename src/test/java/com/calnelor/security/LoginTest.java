package com.calnelor.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class LoginTest extends ApiTest {

    @Test
    void passwordLoginTokenOpensCurrentEndpoints() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(fixture.token).isNotBlank();

        JsonNode body = call(get(CURRENT + "/accounts/usernames/" + fixture.username), fixture.token, null);
        assertThat(body.path("result").path("username").asText()).isEqualTo(fixture.username);

        mvc.perform(get(CURRENT + "/accounts/usernames/" + fixture.username)).andExpect(status().isUnauthorized());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(GLOBAL + "/login/password"), null,
                java.util.Map.of("username", fixture.username, "password", "wrong"))).isEqualTo("用户名或密码错误");
    }
}
