package com.calnelor.account;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.dao.AccountDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * What the account tests share: AES ciphertext passwords as clients send them, unique phones and
 * e-mails, the codes the stand-in server kept, tenant policies and stored accounts.
 */
abstract class AccountTestSupport extends ApiTest {

    @Autowired
    protected AccountDao accountDao;

    @Autowired
    protected TenantPolicyDao tenantPolicyDao;

    /** The password encrypted as the clients send it (AES/ECB/PKCS5, Base64). */
    protected static String encrypt(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Key#password%Key".getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    protected static String phone() {
        return "13" + String.format("%09d", ThreadLocalRandom.current().nextLong(1_000_000_000L));
    }

    protected static String email() {
        return "a" + unique() + "@example.com";
    }

    /** The last message the stand-in server was sent to the phone or e-mail. */
    protected JsonNode sent(String target) throws Exception {
        String kind = target.contains("@") ? "email" : "sms";
        String field = target.contains("@") ? "email" : "mobile";
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:18080/_sent/" + kind)).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonNode last = null;
        for (JsonNode message : json.readTree(response.body())) {
            if (target.equals(message.path(field).asText())) {
                last = message;
            }
        }
        assertThat(last).as("a message sent to " + target).isNotNull();
        return last;
    }

    /** The code of the last message the stand-in server was sent to the phone or e-mail. */
    protected String sentCode(String target) throws Exception {
        return sent(target).path("code").asText();
    }

    protected void policy(Long tenantId, Strategy strategy) throws Exception {
        TenantPolicy policy = new TenantPolicy();
        policy.setTenantId(tenantId);
        policy.setName(strategy.getName());
        policy.setPolicy(json.writeValueAsString(strategy));
        tenantPolicyDao.saveAndFlush(policy);
    }

    protected Account stored(Fixture fixture) {
        return accountDao.findById(fixture.account.getAccountId()).orElseThrow();
    }

    /** Sends a request that bean validation refuses (400) and answers the refusal's message. */
    protected String invalid(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        if (token != null) {
            request.header("x-access-token", token);
        }
        request.contentType("application/json").content(json.writeValueAsString(body));
        MvcResult result = mvc.perform(request).andReturn();
        assertThat(result.getResponse().getStatus()).isEqualTo(400);
        return result.getResolvedException().getMessage();
    }
}
