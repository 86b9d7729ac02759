/*
 * Stores and checks an account's privacy-agreement confirmations in a Redis hash keyed by account
 * id. addAccountPrivacy always writes the plain site field, and for a versioned request it also
 * writes a site|version field. checkAccountPrivacy tests for the field that field() builds the
 * same way. So a versioned check passes only after that exact version was added, while an
 * unversioned check passes after any add for the site.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * The privacy agreements an account has confirmed, kept in Redis as one hash per account:
 * field {@code webSite} (the site was confirmed, value the last version) and, when a version is
 * confirmed, field {@code webSite|version} (value the time of the confirmation in milliseconds).
 */
@Service
public class AccountPrivacyService {

    private static final String KEY_PREFIX = "tenant:account:privacy:";

    private final StringRedisTemplate redisTemplate;

    public AccountPrivacyService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Whether the account has confirmed the web site's privacy agreement (of the version, when one
     * is given).
     */
    public Boolean checkAccountPrivacy(AccountModel.AccountPrivacyInfo request) {
        return hashOperations().hasKey(key(request.getAccountId()), field(request));
    }

    /**
     * Records the account's confirmation of the web site's privacy agreement (of the version, when
     * one is given).
     */
    public void addAccountPrivacy(AccountModel.AccountPrivacyInfo request) {
        String key = key(request.getAccountId());
        // The site field is written on every add, holding an empty string when no version is
        // given. An unversioned check therefore passes after any confirmation, and a later add
        // overwrites the stored version.
        hashOperations().put(key, request.getWebSite(), StringUtils.defaultString(request.getVersion()));
        if (StringUtils.isNotEmpty(request.getVersion())) {
            hashOperations().put(key, field(request), String.valueOf(System.currentTimeMillis()));
        }
    }

    private HashOperations<String, String, String> hashOperations() {
        return redisTemplate.opsForHash();
    }

    private static String key(Long accountId) {
        return KEY_PREFIX + accountId;
    }

    private static String field(AccountModel.AccountPrivacyInfo request) {
        if (StringUtils.isEmpty(request.getVersion())) {
            return request.getWebSite();
        }
        // Example: site a with version 2 gives field a|2, while an empty or null version gives
        // just a.
        return request.getWebSite() + "|" + request.getVersion();
    }
}
