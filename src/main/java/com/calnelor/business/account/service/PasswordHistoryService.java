/*
 * Keeps a per-account Redis list of recent encrypted passwords for reuse checks. savePassword
 * pushes the password to the head of the list and then trims the list to repetition entries.
 * existPasswordInHistory reads the first repetition entries, so both calls should pass the same
 * repetition to check exactly the retained window.
 */
package com.calnelor.business.account.service;

import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * The last encrypted passwords of each account, kept in Redis as one list per account, newest
 * first.
 */
@Service
public class PasswordHistoryService {

    private static final String KEY_PREFIX = "tenant:account:password-history:";

    private final StringRedisTemplate redisTemplate;

    public PasswordHistoryService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Whether the encrypted password is among the account's last {@code repetition} passwords.
     */
    public boolean existPasswordInHistory(Long accountId, String password, int repetition) {
        // The range end is inclusive, so 0..repetition-1 reads at most repetition entries:
        // repetition 3 reads indices 0, 1 and 2. A missing key gives an empty list, so the result
        // is false.
        List<String> passwords = redisTemplate.opsForList().range(key(accountId), 0, repetition - 1);
        return passwords != null && passwords.contains(password);
    }

    /**
     * Records the encrypted password as the account's newest and keeps only the last
     * {@code repetition} ones.
     */
    public void savePassword(Long accountId, String password, int repetition) {
        String key = key(accountId);
        redisTemplate.opsForList().leftPush(key, password);
        // Trimming after the push keeps indices 0..repetition-1. With repetition 3, a fourth save
        // drops the oldest password.
        redisTemplate.opsForList().trim(key, 0, repetition - 1);
    }

    private static String key(Long accountId) {
        return KEY_PREFIX + accountId;
    }
}
