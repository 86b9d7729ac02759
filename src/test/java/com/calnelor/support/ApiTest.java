package com.calnelor.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the tests that run the program's jobs over HTTP, against MariaDB, Redis and the
 * stand-in server that scripts/services.sh starts. Each test makes its own tenant and user with
 * unique names, so tests don't depend on each other or on the data already stored.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTest {

    public static final String PASSWORD = "Passw0rd2026";
    public static final String GLOBAL = "/api/global";
    public static final String CURRENT = "/api/current";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    protected TenantService tenantService;

    /** A tenant, its first user and that user's account, with the token of a password login. */
    public static class Fixture {
        public Tenant tenant;
        public User user;
        public Account account;
        public String username;
        public String token;
    }

    protected static String unique() {
        return Long.toString(System.currentTimeMillis() % 100000000L) + ThreadLocalRandom.current().nextInt(1000, 9999);
    }

    /** Makes a tenant with a user through TenantService.create, then logs that user in. */
    protected Fixture tenantWithUser() throws Exception {
        String suffix = unique();
        AccountModel.Request.Create account = new AccountModel.Request.Create();
        account.setUsername("u" + suffix);
        account.setPassword(PASSWORD);
        account.setType(AccountType.OTHER);
        UserModel.Request.Create user = new UserModel.Request.Create();
        user.setUserName("用户" + suffix);
        user.setUserCode("c" + suffix);
        user.setStatus(1);
        user.setAccount(account);
        TenantModel.Request.Create model = new TenantModel.Request.Create();
        model.setTenantCode("t" + suffix);
        model.setTenantName("租户" + suffix);
        model.setUser(user);
        TenantModel.Response.CreateResult<?, ?, ?, ?, ?, ?> result = tenantService.create(model);
        Fixture fixture = new Fixture();
        fixture.tenant = result.getTenant();
        fixture.user = (User) result.getUser();
        fixture.account = result.getAccount();
        fixture.username = fixture.account.getUsername();
        fixture.token = login(fixture.username, PASSWORD);
        return fixture;
    }

    /** Logs in with username and password and answers the token. */
    protected String login(String username, String password) throws Exception {
        JsonNode body = call(post(GLOBAL + "/login/password"), null, Map.of("username", username, "password", password));
        return body.path("result").asText();
    }

    /** Sends the request (with the token, when given, and a JSON body, when given), expects 200 and answers the body. */
    protected JsonNode call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        if (token != null) {
            request.header("x-access-token", token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        }
        String content = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return content.isEmpty() ? json.nullNode() : json.readTree(content);
    }

    /**
     * Sends a request that the code refuses by throwing, and answers the message of the root
     * cause (MockMvc hands the exception on where the server would answer 500 with its message).
     */
    protected String refusal(MockHttpServletRequestBuilder request, String token, Object body) {
        Throwable thrown = org.assertj.core.api.Assertions.catchThrowable(() -> call(request, token, body));
        org.assertj.core.api.Assertions.assertThat(thrown).as("the request was refused").isNotNull();
        return org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(thrown).getMessage();
    }
}
