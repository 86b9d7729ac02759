/*
 * Helpers shared by the account tests: one encrypts a password the way clients send it, and one
 * sends a request that must fail validation and returns the refusal message.
 */
package com.calnelor.account;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.support.ApiTest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * What the account tests share: AES ciphertext passwords as clients send them, and requests that
 * bean validation refuses.
 */
abstract class AccountTestSupport extends ApiTest {

    /** The password encrypted as the clients send it (AES/ECB/PKCS5, Base64). */
    protected static String encrypt(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the UTF-8 bytes of a fixed string, and their length must be a valid AES key
        // size or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Key#password%Key".getBytes(StandardCharsets.UTF_8), "AES"));
        // PKCS5 padding accepts a password of any length, and the ciphertext is Base64 encoded so
        // it can be placed in a JSON body.
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends a request that bean validation refuses (400) and answers the refusal's message. */
    protected String invalid(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        // The test fails unless the status is 400, and the returned text is the message of the
        // exception Spring resolved for that response.
        return perform(request, token, body).andExpect(status().isBadRequest()).andReturn().getResolvedException().getMessage();
    }
}
