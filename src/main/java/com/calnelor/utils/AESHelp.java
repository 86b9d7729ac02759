/*
 * Decrypts passwords that clients send encrypted. The Base64 text is decoded, decrypted with AES
 * using the key's UTF-8 bytes directly as the key, and read back as UTF-8. The cipher accepts the
 * key only when those bytes are 16, 24 or 32 long.
 */
package com.calnelor.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the passwords the clients send encrypted (AES/ECB/PKCS5Padding, key as UTF-8 bytes,
 * ciphertext in Base64).
 */
public final class AESHelp {

    private AESHelp() {
    }

    /**
     * Decrypts the Base64 ciphertext with the key; throws when the data is no such ciphertext.
     */
    public static String desEncrypt(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
