/*
 * Hashes a password with MD5 into 32 lower-case hex characters through Spring's DigestUtils; a
 * null password throws NullPointerException at getBytes.
 */
package com.calnelor.utils.password;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * The MD5 form of passwords of old accounts.
 */
public final class MD5PwdUtil {

    private MD5PwdUtil() {
    }

    /**
     * The MD5 of the password's UTF-8 bytes, lower-case hex.
     */
    public static String encode(String password) {
        return DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
    }
}
