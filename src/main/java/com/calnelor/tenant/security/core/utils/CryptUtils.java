/*
 * Builds password hashes by joining the parts into one string, encoding it as UTF-8 and hashing it
 * with SHA-256. The 32-byte digest becomes 64 lower-case hex characters. encryptPassword and
 * encode share sha256Hex and differ only in the salts joined before hashing.
 */
package com.calnelor.tenant.security.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * One-way password hashing: SHA-256, lower-case hex. The same input always gives the same hash,
 * so a stored hash is checked by hashing the given password again.
 */
public final class CryptUtils {

    private CryptUtils() {
    }

    /**
     * Hashes the account's own salt, the password and the service-wide salt, in that order. A null
     * part counts as empty.
     */
    public static String encryptPassword(String dynamicSalt, String password, String staticSalt) {
        // Order matters: salts "a" and "c" with password "b" hash "abc", while swapping the salts
        // hashes "cba" and gives a different result.
        return sha256Hex(StringUtils.defaultString(dynamicSalt) + StringUtils.defaultString(password) + StringUtils.defaultString(staticSalt));
    }

    /**
     * Hashes the password alone (the unsalted form of old accounts).
     */
    public static String encode(String password) {
        return sha256Hex(StringUtils.defaultString(password));
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen. The
            // exception is rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
